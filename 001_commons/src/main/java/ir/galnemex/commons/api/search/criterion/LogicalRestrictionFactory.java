/*
 * Builds a LogicalRestriction with the operator it was constructed with, taking its operands from
 * the 'operands' array of a restriction object. Each operand is delegated to another
 * SearchCriterionFactory. When the type-based factory is the delegate, operands may themselves be
 * logical restrictions, so nesting recurses to any depth.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.ApiSearchUtil;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.LogicalOperator;
import ir.galnemex.commons.model.search.criterion.LogicalRestriction;

import java.util.ArrayList;
import java.util.List;

public class LogicalRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	private final LogicalOperator operator;

	/**
	 * Builds each operand. Passing a dispatching factory here lets each operand carry its own
	 * type.
	 */
	private SearchCriterionFactory searchCriterionFactory;

	public LogicalRestrictionFactory(
			LogicalOperator operator,
			SearchCriterionFactory searchCriterionFactory) {
		this.operator = operator;
		this.searchCriterionFactory = searchCriterionFactory;
	}

	@Override
	public SearchCriterion create(ObjectNode objectNode, FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		JsonNode jsonNode = ApiSearchUtil.getRequiredFieldValue(objectNode, RESTRICTION_OPERANDS);

		if (jsonNode == null) {
			throw new InvalidSearchQueryDtoException("Required field '" + RESTRICTION_OPERANDS + "' is null");
		}
		if (!jsonNode.isArray()) {
			throw new InvalidSearchQueryDtoException("Required field '" + RESTRICTION_OPERANDS + "' is not array");
		}
		ArrayNode arrayNode = (ArrayNode) jsonNode;

		List<SearchCriterion> restrictions = new ArrayList<>();
		// Operands keep their array order. An empty array gives a restriction with no operands,
		// and any element that is not an object aborts the whole restriction.
		for (JsonNode operandNode : arrayNode) {
			if (!operandNode.isObject()) {
				throw new InvalidSearchQueryDtoException("Given member of array '" + RESTRICTION_OPERANDS
						+ "' is not object node");
			}
			// An exception from a nested operand propagates unchanged, so the first bad operand at
			// any depth fails the entire query.
			restrictions.add(searchCriterionFactory.create((ObjectNode) operandNode, fieldInfoContext));
		}

		return new LogicalRestriction(operator, restrictions);
	}
}
