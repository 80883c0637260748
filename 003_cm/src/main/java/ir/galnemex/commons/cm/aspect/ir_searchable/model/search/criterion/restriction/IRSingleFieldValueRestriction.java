/*
 * Turns one comparison on a single-valued property into an Elasticsearch query: equality,
 * inequality or one of four range bounds, each boosted by the criterion's score. The constructor
 * rejects null arguments and multiple-valued properties. buildQuery then maps the operator to a
 * term, match, range or negated bool query, using the inherited propertyInfo and its internal
 * search expression.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.SingleFieldSearchCriterion;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.PropertyInfoSearchParamsParser;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class IRSingleFieldValueRestriction<T> extends SingleFieldSearchCriterion {

	/**
	 * Restriction operator.
	 */
	private RestrictionOperator operator;

	/**
	 * Value of the restriction
	 */
	private T value;

	/**
	 * @param propertyInfo
	 * @param operator
	 * @param value
	 * @param isFilter
	 *            Whether this query is a filter (true) or a scored query
	 *            (false).
	 * @throws InvalidSearchQueryException
	 */
	public IRSingleFieldValueRestriction(PropertyInfo propertyInfo,
			RestrictionOperator operator, T value, Boolean isFilter, float score)
					throws InvalidSearchQueryException {
		super(isFilter, propertyInfo, score);
		if (value == null || propertyInfo == null || operator == null)
			throw new InvalidSearchQueryException(
					"Value or propInfo or operator can not be null");
		// Multiple-valued properties are refused here, so buildQuery only has to handle scalar
		// comparisons.
		if (propertyInfo.isMultiple()) {
			throw new InvalidSearchQueryException("property: " + propertyInfo
					+ "is multiple and dont accept IRSingleFieldValueRestriction");
		}
		this.operator = operator;
		this.value = value;
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> data = super.toStringData();
		data.put("operator", operator);
		data.put("value", value);
		return data;
	}

	@Override
	public QueryBuilder buildQuery() throws InvalidSearchQueryException {
		// Range operators map directly: GE to gte, GT to gt, LE to lte and LT to lt; for example,
		// GE with value 10 yields a range query matching 10 and above.
		if (operator.equals(RestrictionOperator.EQ)) {
			// Analyzed string fields get a match query so the value passes through the field's
			// analyzer; other types and unanalyzed strings need an exact term match.
			if (propertyInfo.getType().equals("string")
					&& PropertyInfoSearchParamsParser.isAnalyzed(propertyInfo))
				return QueryBuilders
						.matchQuery(getInternalSearchExpression(), value)
						.boost(getScore());
			else
				return QueryBuilders.termQuery(getInternalSearchExpression(),
						value).boost(getScore());
		}

		else if (operator.equals(RestrictionOperator.GE))
			return QueryBuilders.rangeQuery(getInternalSearchExpression())
					.gte(value).boost(getScore());

		else if (operator.equals(RestrictionOperator.GT))
			return QueryBuilders.rangeQuery(getInternalSearchExpression())
					.gt(value).boost(getScore());

		else if (operator.equals(RestrictionOperator.LE))
			return QueryBuilders.rangeQuery(getInternalSearchExpression())
					.lte(value).boost(getScore());

		else if (operator.equals(RestrictionOperator.LT))
			return QueryBuilders.rangeQuery(getInternalSearchExpression())
					.lt(value).boost(getScore());

		else if (operator.equals(RestrictionOperator.NE)) {
			// NE wraps the same match-or-term choice as EQ in a bool mustNot, so documents lacking
			// the field also match; any operator other than the six handled ends in the exception
			// below.
			if (propertyInfo.getType().equals("string")
					&& PropertyInfoSearchParamsParser.isAnalyzed(propertyInfo))
				return new BoolQueryBuilder().mustNot(
						QueryBuilders.matchQuery(getInternalSearchExpression(),
								value)).boost(getScore());
			else
				return new BoolQueryBuilder().mustNot(
						QueryBuilders.termQuery(getInternalSearchExpression(),
								value)).boost(getScore());
		} else
			throw new InvalidSearchQueryException(
					"Restriction Operator is NULL");
	}
}
