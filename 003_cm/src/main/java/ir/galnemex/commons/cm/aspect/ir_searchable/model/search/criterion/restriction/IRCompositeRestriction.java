/*
 * Combines several IR criteria into one Elasticsearch bool query, boosted by this restriction's
 * score. AND joins the children as must clauses and OR joins them as should clauses. The
 * constructor rejects a null or empty criterion collection and a null composition, so buildQuery
 * can assume at least one child.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.AbstractIRSearchCriterion;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Collection;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class IRCompositeRestriction extends AbstractIRSearchCriterion {
    QueryComposition composition;
    Collection<AbstractIRSearchCriterion> criterions;

    public IRCompositeRestriction(Collection<AbstractIRSearchCriterion> criterions, QueryComposition composition, float score) throws InvalidSearchQueryException {
        super(true,score);
        if(criterions==null||criterions.size()==0
                ||composition==null){
            throw  new InvalidSearchQueryException("QueryComposition or criterions is not valid, Composition"+composition+",Criterions: "+criterions);
        }
        this.criterions=criterions;
        this.composition=composition;

    }

    @Override
    public QueryBuilder buildQuery() throws InvalidSearchQueryException {
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        // A lone child is returned as built, without a bool wrapper, so this composite's score is
        // not applied to it.
        if (criterions.size() == 1) {
            return criterions.iterator().next().buildQuery();
        } else if (composition.equals(QueryComposition.AND)) {
            for (AbstractIRSearchCriterion query : criterions) {
                boolQuery.must(query.buildQuery());
            }
        } else if (composition.equals(QueryComposition.OR)) {
            for (AbstractIRSearchCriterion query : criterions) {
                boolQuery.should(query.buildQuery());
            }
        } else {
            throw new InvalidSearchQueryException("QueryComposition is not valid" + composition);
        }

        // The boost applies to the whole bool query; for example, a score of 2 doubles the weight
        // of all the combined clauses together.
        boolQuery.boost(getScore());

        return (QueryBuilder) boolQuery;
    }

    @Override
    public float getScore() {
        return score;
    }
}
