/*
 * Requires a single-valued property to equal any one of the given values. The constructor rejects
 * multi-valued properties. The query is a terms query on the internal search expression, boosted
 * by the score.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.SingleFieldSearchCriterion;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.PropertyInfoSearchParamsParser;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Collection;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class IRFieldInCollectionRestriction<T> extends SingleFieldSearchCriterion {

    /**
     * Candidate values; on the terms path the whole collection goes into one query.
     */
    private Collection<T> collection;

    public IRFieldInCollectionRestriction(PropertyInfo propertyInfo, Collection<T> collection
            , Boolean isFilter, float score) throws InvalidSearchQueryException {
        super( isFilter,propertyInfo, score);
        if (propertyInfo.isMultiple()) {
            throw new InvalidSearchQueryException(
                    "property: " + propertyInfo + "is multiple and dont accept IRFieldInCollectionRestriction");

        }
        this.collection = collection;

    }

    @Override
    protected Map<String, Object> toStringData() {
        Map<String, Object> data = super.toStringData();
        data.put("collection", collection);
        return data;
    }

    @Override
    public QueryBuilder buildQuery() throws InvalidSearchQueryException {
        // For analyzed string properties each value becomes its own match query under a should
        // clause, and a warning is logged on every such build.
        if(propertyInfo.getType().equals("string")&&PropertyInfoSearchParamsParser.isAnalyzed(propertyInfo)){
            _logger.warn("NOT GOOD TO USE FIELDINCOLLECTION for analyzed strings");
            BoolQueryBuilder baseQuery = QueryBuilders.boolQuery();
            for (T val : this.collection) {
                baseQuery.should(QueryBuilders.matchQuery(
                                this.getInternalSearchExpression(), val));
            }
            return baseQuery.boost(getScore());
        }
        // Example: values [1, 2] on an int property build one terms query matching documents whose
        // field is 1 or 2.
        return (QueryBuilders.termsQuery(this.getInternalSearchExpression(), this.collection)).
                boost(getScore());
    }
}
