/*
 * Turns a SearchQueryDTO into a SearchQuery, using a FieldInfoContext to map external field names
 * onto internal search expressions. Each JSON restriction is handed to the context, which builds
 * the criterion. Each order entry is checked here to be a known, primitive, searchable and
 * sortable field before it becomes a SimpleOrderEntry. Restrictions are converted before orders,
 * and the first invalid entry aborts the whole conversion with InvalidSearchQueryDtoException.
 */
package ir.galnemex.commons.api.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.util.SimpleJava;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class SearchQueryConverter implements SearchConstants {

	private static final transient Logger logger = Logger.getLogger(SearchQueryConverter.class);

	private SearchQueryConverter() {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Conversions
	// ///////////////////////////////////////////////////////////////////////////////////////////

	private static SearchCriterion convert(ObjectNode objectNode, FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		// Restriction parsing is delegated entirely to the context; nothing is checked in this
		// method.
		return fieldInfoContext.getSearchCriterion(objectNode);
	}
	
	private static OrderEntry convert(SimpleOrderEntryDTO orderEntryDto, FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		String externalFieldName = orderEntryDto.getField();
		if (StringUtils.isEmpty(externalFieldName))
			throw new InvalidSearchQueryDtoException("field is not provided in the given orderEntry");
		// The lookup uses the name exactly as the client sent it; e.g. a field "name" must be
		// registered in the context, or the next check rejects the entry.
		FieldInfo<?> genericFieldInfo = fieldInfoContext.getFieldInfo(externalFieldName);
		if (genericFieldInfo == null)
			throw new InvalidSearchQueryDtoException("Unknown field '" + externalFieldName + "' is provided in the given orderEntry");
		// Only primitive fields can be ordered on; any other FieldInfo kind is rejected.
		if (!(genericFieldInfo instanceof PrimitiveFieldInfo<?>))
			throw new InvalidSearchQueryDtoException("Field '" + externalFieldName + "' in the given orderEntry is not primitive");
		PrimitiveFieldInfo<?> fieldInfo = (PrimitiveFieldInfo<?>) genericFieldInfo;
		if (!fieldInfo.isSearchable())
			throw new InvalidSearchQueryDtoException("Primitive field '" + externalFieldName + "' in the given orderEntry is not searchable");
		if (!fieldInfo.isSortable())
			throw new InvalidSearchQueryDtoException("Primitive field '" + externalFieldName + "' in the given orderEntry is not sortable");
		// The order is built on the internal expression, so the client's external name never
		// reaches the query.
		return new SimpleOrderEntry(fieldInfo.getInternalSearchExpression(), orderEntryDto.getOrderDirection());
	}

	public static SearchQuery convert(SearchQueryDTO searchQueryDto, FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		// A null DTO and a missing context both return null instead of throwing, so callers must
		// handle a null query.
		if (searchQueryDto == null)
			return null;

		if (fieldInfoContext == null) {
			logger.warn("No fieldInfoContext is provided");
			return null;
		}

		SearchQuery searchQuery = new SearchQuery();
		// Criteria and order entries are added in the order their lists give them, so sort
		// precedence follows the client's orders list.
		for (ObjectNode objectNode : SimpleJava.wrapNotNull(searchQueryDto.getRestrictions()))
			searchQuery.addToCriteria(convert(objectNode, fieldInfoContext));
		for (SimpleOrderEntryDTO orderEntryDto : SimpleJava.wrapNotNull(searchQueryDto.getOrders()))
			searchQuery.addToOrderEntries(convert(orderEntryDto, fieldInfoContext));

		return searchQuery;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Utilities
	// ///////////////////////////////////////////////////////////////////////////////////////////

	public static String evaluateText(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
		// Unlike getRequiredFieldTextValue, this accepts an empty string; only non-text nodes
		// fail.
		if (!jsonNode.isTextual())
			throw new InvalidSearchQueryDtoException("Invalid text jsonNode " + jsonNode);
		return jsonNode.asText();
	}
}
