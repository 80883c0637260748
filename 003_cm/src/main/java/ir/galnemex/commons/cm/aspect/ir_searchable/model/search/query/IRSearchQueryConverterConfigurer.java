/*
 * Builds the table that maps operator keywords in incoming search criteria to the factories that
 * create the matching restrictions. The six comparison keywords share one factory class,
 * parameterised by RestrictionOperator. Range, text query, membership and contains each have their
 * own factory class.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRContainsRestrictionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRFieldInCollectionRestrictionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRFieldRangeRestrictionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRSearchCriterionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRSingleFieldValueRestrictionFactory;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories.IRTextQueryRestrictionFactory;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

import java.util.HashMap;
import java.util.Map;

public class IRSearchQueryConverterConfigurer {

	/**
	 * The private constructor means the class is used only through its static method.
	 */
	private IRSearchQueryConverterConfigurer() {
	}

	public static Map<String, IRSearchCriterionFactory> createIRSearchCriterionFactoriesMap() {
		// A new map is built on every call, so one caller's changes to it do not reach another
		// caller's map.
		final Map<String, IRSearchCriterionFactory> searchCriterionFactoriesMap = new HashMap<String, IRSearchCriterionFactory>();
		searchCriterionFactoriesMap.put("eq",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.EQ));
		searchCriterionFactoriesMap.put("ne",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.NE));
		searchCriterionFactoriesMap.put("le",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.LE));
		searchCriterionFactoriesMap.put("lt",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.LT));
		searchCriterionFactoriesMap.put("ge",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.GE));
		searchCriterionFactoriesMap.put("gt",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.GT));
		// like gets the same factory class and operator as eq, so a like criterion yields the same
		// restriction as an eq criterion.
		searchCriterionFactoriesMap.put("like",
				new IRSingleFieldValueRestrictionFactory(RestrictionOperator.EQ));
		// betw is the only keyword mapped to the range factory.
		searchCriterionFactoriesMap.put("betw",
				new IRFieldRangeRestrictionFactory());
		searchCriterionFactoriesMap.put("textQuery",
				new IRTextQueryRestrictionFactory());
		searchCriterionFactoriesMap.put("in",
				new IRFieldInCollectionRestrictionFactory());
		searchCriterionFactoriesMap.put("contains",
				new IRContainsRestrictionFactory());
		return searchCriterionFactoriesMap;
	}

}
