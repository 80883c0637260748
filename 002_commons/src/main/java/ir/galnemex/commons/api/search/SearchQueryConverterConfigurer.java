/*
 * Builds the table that maps restriction operator names used in search requests to the factories
 * creating the matching criteria. The plain comparison names map to single-field-value factories,
 * and names ending in "Prop" map to inter-field factories with the same operator. "like", "betw"
 * and "in" go to the string, range and collection factories. Each call returns a fresh mutable
 * HashMap, so a caller may add or replace entries without affecting other maps.
 */
package ir.galnemex.commons.api.search;

import ir.galnemex.commons.api.search.criterion.FieldInCollectionRestrictionFactory;
import ir.galnemex.commons.api.search.criterion.FieldRangeRestrictionFactory;
import ir.galnemex.commons.api.search.criterion.InterFieldsRestrictionFactory;
import ir.galnemex.commons.api.search.criterion.SearchCriterionFactory;
import ir.galnemex.commons.api.search.criterion.SingleFieldValueRestrictionFactory;
import ir.galnemex.commons.api.search.criterion.StringRestrictionFactory;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

import java.util.HashMap;
import java.util.Map;

public class SearchQueryConverterConfigurer {

	private SearchQueryConverterConfigurer() {
	}

	public static Map<String, SearchCriterionFactory> createSearchCriterionFactoriesMap() {
		Map<String, SearchCriterionFactory> searchCriterionFactoriesMap = new HashMap<>();
		// Keys are case-sensitive: "EQ" or "Eq" has no entry.
		searchCriterionFactoriesMap.put("eq", new SingleFieldValueRestrictionFactory(RestrictionOperator.EQ));
		searchCriterionFactoriesMap.put("ne", new SingleFieldValueRestrictionFactory(RestrictionOperator.NE));
		searchCriterionFactoriesMap.put("le", new SingleFieldValueRestrictionFactory(RestrictionOperator.LE));
		searchCriterionFactoriesMap.put("lt", new SingleFieldValueRestrictionFactory(RestrictionOperator.LT));
		searchCriterionFactoriesMap.put("ge", new SingleFieldValueRestrictionFactory(RestrictionOperator.GE));
		searchCriterionFactoriesMap.put("gt", new SingleFieldValueRestrictionFactory(RestrictionOperator.GT));
		searchCriterionFactoriesMap.put("like", new StringRestrictionFactory());
		searchCriterionFactoriesMap.put("betw", new FieldRangeRestrictionFactory());
		// Each Prop key reuses the operator of its plain counterpart, e.g. "leProp" and "le" both
		// carry RestrictionOperator.LE, but the Prop key goes to InterFieldsRestrictionFactory.
		searchCriterionFactoriesMap.put("eqProp", new InterFieldsRestrictionFactory(RestrictionOperator.EQ));
		searchCriterionFactoriesMap.put("neProp", new InterFieldsRestrictionFactory(RestrictionOperator.NE));
		searchCriterionFactoriesMap.put("leProp", new InterFieldsRestrictionFactory(RestrictionOperator.LE));
		searchCriterionFactoriesMap.put("ltProp", new InterFieldsRestrictionFactory(RestrictionOperator.LT));
		searchCriterionFactoriesMap.put("geProp", new InterFieldsRestrictionFactory(RestrictionOperator.GE));
		searchCriterionFactoriesMap.put("gtProp", new InterFieldsRestrictionFactory(RestrictionOperator.GT));
		// New factory instances are created on every call, so no factory is shared between maps.
		searchCriterionFactoriesMap.put("in", new FieldInCollectionRestrictionFactory());
		return searchCriterionFactoriesMap;
	}
}
