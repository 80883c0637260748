/*
 * Base for criteria that search several properties, with a helper that weights each property as
 * the criterion's score times that property's schema score, e.g. 2.0 × 1.5 = 3.0.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.PropertyInfoSearchParamsParser;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;

public abstract class MultiFieldSearchCriterion extends AbstractIRSearchCriterion {

    public MultiFieldSearchCriterion(Boolean isFilter, float score) {
        super( isFilter, score );
    }

    protected float getScore(PropertyInfo propertyInfo) {
        return score * PropertyInfoSearchParamsParser.getScore( propertyInfo );
    }
}
