/*
 * Dispatches a restriction object to a factory chosen by its 'type' text, such as "eq" or "and",
 * from a map filled when the instance is built. The and/or entries receive this instance, so
 * nested operands are dispatched through the same map, including entries added later through
 * addToSearchCriterionFactories. A type with no entry becomes a SimpleCustomRestriction when
 * custom criteria are accepted, and is rejected otherwise.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.ApiSearchUtil;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.LogicalOperator;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

import java.util.HashMap;
import java.util.Map;

public class TypeBasedSearchCriterionFactory implements SearchCriterionFactory {

	/**
	 * Defaults to false, so unknown types are rejected unless this is enabled.
	 */
	private boolean acceptingCustomSearchCrtieria;

	public boolean isAcceptingCustomSearchCrtieria() {
		return acceptingCustomSearchCrtieria;
	}

	public void setAcceptingCustomSearchCrtieria(boolean acceptingCustomSearchCrtieria) {
		this.acceptingCustomSearchCrtieria = acceptingCustomSearchCrtieria;
	}

	/**
	 * Called from the field initializer below while the object is still being constructed. The
	 * logical factories only store the this reference, and they do not use it until create runs.
	 */
	public Map<String, SearchCriterionFactory> createSearchCriterionFactoriesMap() {
		Map<String, SearchCriterionFactory> searchCriterionFactoriesMap = new HashMap<>();
		searchCriterionFactoriesMap.put("eq", new SingleFieldValueRestrictionFactory(RestrictionOperator.EQ));
		searchCriterionFactoriesMap.put("ne", new SingleFieldValueRestrictionFactory(RestrictionOperator.NE));
		searchCriterionFactoriesMap.put("le", new SingleFieldValueRestrictionFactory(RestrictionOperator.LE));
		searchCriterionFactoriesMap.put("lt", new SingleFieldValueRestrictionFactory(RestrictionOperator.LT));
		searchCriterionFactoriesMap.put("ge", new SingleFieldValueRestrictionFactory(RestrictionOperator.GE));
		searchCriterionFactoriesMap.put("gt", new SingleFieldValueRestrictionFactory(RestrictionOperator.GT));

		searchCriterionFactoriesMap.put("like", new StringRestrictionFactory());
		searchCriterionFactoriesMap.put("betw", new FieldRangeRestrictionFactory());

		searchCriterionFactoriesMap.put("eqProp", new InterFieldsRestrictionFactory(RestrictionOperator.EQ));
		searchCriterionFactoriesMap.put("neProp", new InterFieldsRestrictionFactory(RestrictionOperator.NE));
		searchCriterionFactoriesMap.put("leProp", new InterFieldsRestrictionFactory(RestrictionOperator.LE));
		searchCriterionFactoriesMap.put("ltProp", new InterFieldsRestrictionFactory(RestrictionOperator.LT));
		searchCriterionFactoriesMap.put("geProp", new InterFieldsRestrictionFactory(RestrictionOperator.GE));
		searchCriterionFactoriesMap.put("gtProp", new InterFieldsRestrictionFactory(RestrictionOperator.GT));
		searchCriterionFactoriesMap.put("in", new FieldInCollectionRestrictionFactory());

		searchCriterionFactoriesMap.put("and", new LogicalRestrictionFactory(LogicalOperator.AND, this));
		searchCriterionFactoriesMap.put("or", new LogicalRestrictionFactory(LogicalOperator.OR, this));
		return searchCriterionFactoriesMap;
	}

	/**
	 * Each instance gets its own map, so keys added or replaced on one factory do not affect other
	 * instances.
	 */
	private Map<String, SearchCriterionFactory> searchCriterionFactories = createSearchCriterionFactoriesMap();

	public void addToSearchCriterionFactories(
			String searchCriterionTypeKey,
			SearchCriterionFactory searchCriterionFactory) {
		// An existing key is overwritten, which lets a caller replace a built-in type such as
		// "like".
		this.searchCriterionFactories.put(searchCriterionTypeKey, searchCriterionFactory);
	}

	@Override
	public SearchCriterion create(ObjectNode objectNode, FieldInfoContext<?> fieldInfoContext)
			throws InvalidSearchQueryDtoException {
		// A missing, non-textual or empty type fails here, before the lookup.
		String type = ApiSearchUtil.getRequiredFieldTextValue(objectNode, SearchConstants.RESTRICTION_TYPE);

		SearchCriterionFactory searchCriterionFactory = searchCriterionFactories.get(type);
		if (searchCriterionFactory != null) {
			return searchCriterionFactory.create(objectNode, fieldInfoContext);
		}

		// The custom restriction copies every field of the object as text, including the type
		// field.
		if (isAcceptingCustomSearchCrtieria()) {
			return ApiSearchUtil.createSimpleCustomRestriction(objectNode);
		}

		throw new InvalidSearchQueryDtoException("Unknown type '" + type + "' is provided in objectNode " + objectNode);
	}

}
