/*
 * Builds an Elasticsearch full-text clause from a text value, either over every field or over a
 * non-empty set of schema properties. The constructor used fixes the mode: the entity-type form
 * sets allFields and keeps no field list, while the field-collection form requires a non-empty
 * list and clears allFields. buildQuery then picks a query_string, match or multi_match query from
 * that flag and the field count. The static helpers collect an entity type's searchable
 * properties, which callers can pass to the field-list constructors.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.MultiFieldSearchCriterion;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * InvertedIndex full text query criterion
 * 
 */
public class IRFullTextQueryRestriction extends MultiFieldSearchCriterion {

	/**
	 * Fields on which full text search must be restricted. Can be null.
	 */
	private Collection<PropertyInfo> fields;

	/**
	 * Whether the query is run on all fields instead of the given ones.
	 */
	private Boolean allFields;

	/**
	 * Value of full text query.
	 */
	private String value;

	private EntityType entityType;

	public IRFullTextQueryRestriction(String value, float score, EntityType entityType)
			throws InvalidSearchQueryException {
		// Delegates with isFilter true, so this short all-fields form always builds a filter-mode
		// restriction.
		this(value, true, score, entityType);
	}

	public IRFullTextQueryRestriction(Collection<PropertyInfo> fields,
			String value, float score)
					throws InvalidSearchQueryException {
		// Delegates with isFilter false, so the short field-list form builds a scored query.
		this(fields, value, false, score);
	}

	public IRFullTextQueryRestriction(String value, Boolean isFilter, float score, EntityType entityType)
			throws InvalidSearchQueryException {
		super(isFilter, score);
		this.value = value;
		if (value == null)
			throw new InvalidSearchQueryException("Value can not be null");
		this.allFields = true;
		this.entityType = entityType;
	}

	public IRFullTextQueryRestriction(Collection<PropertyInfo> fields,
			String value, Boolean isFilter, float score)
					throws InvalidSearchQueryException {
		super(isFilter, score);
		// An empty collection is rejected too, which lets buildQuery take the first element
		// whenever the size is one.
		if (value == null || fields == null || fields.size() == 0)
			throw new InvalidSearchQueryException(
					"Value or propInfo or operator can not be null");
		this.fields = fields;
		this.value = value;
		this.allFields = false;
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> data = super.toStringData();
		data.put("value", value);
		data.put("allFields", allFields);
		data.put("fields", fields);
		data.put("entityType", entityType);
		return data;
	}

	public static ArrayList<PropertyInfo> getSearchableStringFields(
			EntityType entityType) {
		ArrayList<PropertyInfo> allCol = new ArrayList<PropertyInfo>();
		Map<String, PropertyInfo> properties = entityType
				.getProcessedEntitySchema().getProperties();
		for (String propName : properties.keySet()) {
			PropertyInfo propInfo = properties.get(propName);
			// Keeps only searchable properties whose type is "string" compared case-insensitively,
			// so "String" also qualifies; the result order follows the schema map's key iteration.
			if (propInfo.isSearchable()
					&& propInfo.getType().equalsIgnoreCase("string")) {
				allCol.add(propInfo);
			}
		}
		return allCol;
	}

	public static ArrayList<PropertyInfo> getSearchableFields(
			EntityType entityType) {
		ArrayList<PropertyInfo> allCol = new ArrayList<PropertyInfo>();
		Map<String, PropertyInfo> properties = entityType
				.getProcessedEntitySchema().getProperties();
		for (String propName : properties.keySet()) {
			PropertyInfo propInfo = properties.get(propName);
			if (propInfo.isSearchable()) {
				allCol.add(propInfo);
			}
		}
		return allCol;
	}

	@Override
	public QueryBuilder buildQuery() throws InvalidSearchQueryException {
		// Every constructor assigns allFields, so unboxing it here does not meet null.
		if (allFields) {
			// A query_string query parses the value with query syntax against the index's default
			// fields, boosted only by the restriction's score.
			return QueryBuilders.queryStringQuery(value).boost(getScore());
		} else {
			// With one field the boost is the restriction score times the field's schema score;
			// for example, score 2 and schema score 1.5 give a boost of 3.
			if (fields.size() == 1) {
				PropertyInfo propInfo = fields.iterator().next();
				return QueryBuilders
						.matchQuery(getInternalSearchExpression(propInfo), value)
						.boost(getScore() * getSchemaScore(propInfo));
			} else {
				MultiMatchQueryBuilder noFieldQuery = QueryBuilders.multiMatchQuery(value);
				for (PropertyInfo field : fields) {
					String internalSearchExpression = getInternalSearchExpression(field);
					// Fields whose internal expression is blank are skipped and get no per-field
					// weight in the multi_match.
					if (StringUtils.isNotBlank(internalSearchExpression)) {
						noFieldQuery.field(internalSearchExpression, getSchemaScore(field));
					}
				}
				// Per-field weights carry the schema scores while the overall boost carries the
				// restriction score; lenient makes Elasticsearch ignore format mismatches, such as
				// text against a numeric field, instead of failing the query.
				return noFieldQuery.boost(getScore()).lenient(true);
			}
		}
	}

	@Override
	public float getScore() {
		return score;
	}
}
