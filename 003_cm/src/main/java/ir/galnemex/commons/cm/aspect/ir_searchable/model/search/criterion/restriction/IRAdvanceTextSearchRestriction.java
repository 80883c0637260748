/*
 * Single-field criterion that carries an IRAdvanceTextSearchOperator together with the filter flag
 * and score passed to SingleFieldSearchCriterion.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.SingleFieldSearchCriterion;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import org.elasticsearch.index.query.QueryBuilder;

public class IRAdvanceTextSearchRestriction extends SingleFieldSearchCriterion {
    private IRAdvanceTextSearchOperator operator;

    public IRAdvanceTextSearchRestriction(PropertyInfo propertyInfo, String query, IRAdvanceTextSearchOperator operator, 
            Boolean isFilter, float score) {
        super( isFilter,propertyInfo, score);
        this.operator = operator;
    }

    @Override
    public QueryBuilder buildQuery() throws InvalidSearchQueryException {

        // The operator is compared with the three constants through their toString forms; an
        // operator matching one of them passes, and anything else raises
        // InvalidSearchQueryException.
        if(operator.toString().equals(IRAdvanceTextSearchOperator.EXACT.toString())
                || operator.toString().equals(IRAdvanceTextSearchOperator.MIN.toString())
                || operator.toString().equals(IRAdvanceTextSearchOperator.NONE.toString())){
            return null;
        } else{
            throw new InvalidSearchQueryException("Operator: " + this.operator + " is not valid.");
        }
    }


}
