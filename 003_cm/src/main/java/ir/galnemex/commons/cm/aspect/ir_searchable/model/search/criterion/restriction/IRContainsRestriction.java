/*
 * Requires a multi-valued property to hold values from a given collection: either all of them or
 * at least minMatchRequired of them, depending on which constructor built it. Both constructors
 * reject single-valued properties and a null or empty collection. buildQuery makes one clause per
 * value, a match query for analyzed string properties and a term query otherwise. It joins the
 * clauses in a bool query boosted by the score.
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

public class IRContainsRestriction<T> extends SingleFieldSearchCriterion {
    /**
     * True from the first constructor, where every value is required; false from the second, which
     * also sets minMatchRequired.
     */
    private Boolean containsAll;
    private Collection<T> collection;
    private int minMatchRequired;

    @Override
    protected Map<String, Object> toStringData() {
        Map<String, Object> data = super.toStringData();
        data.put("collection", collection);
        data.put("containsAll", containsAll);
        data.put("minMatchRequired", minMatchRequired);
        return data;
    }

    public IRContainsRestriction(PropertyInfo propertyInfo, Collection<T> collection
            , Boolean isFilter, float score) throws InvalidSearchQueryException {
        super( isFilter,propertyInfo, score);
        if (!propertyInfo.isMultiple()) {
            throw new InvalidSearchQueryException(
                    "property: " + propertyInfo + "is not multiple and dont accept IRContainsRestriction");

        }
        if (collection == null || collection.size() == 0) {
            throw new InvalidSearchQueryException(
                    "Collection can not be empty");
        } else {
            this.containsAll = true;
            this.collection = collection;
        }
    }

    /**
     * Example: values [a, b, c] with minMatchRequired 2 give a bool query whose three should
     * clauses need any two to match.
     */
    public IRContainsRestriction(PropertyInfo propertyInfo, Collection<T> collection
            ,Boolean isFilter, int minMatchRequired, float score) throws InvalidSearchQueryException {
        super( isFilter,propertyInfo, score);
        if (!propertyInfo.isMultiple()) {
            throw new InvalidSearchQueryException(
                    "property: " + propertyInfo + "is not multiple and dont accept IRContainsRestriction");

        }
        if (collection == null || collection.size() == 0) {
            throw new InvalidSearchQueryException(
                    "Collection can not be empty");
        } else {
            this.containsAll = false;
            this.collection = collection;
            this.minMatchRequired = minMatchRequired;
        }

    }
    @Override
    public QueryBuilder buildQuery() throws InvalidSearchQueryException {
        // A single value yields its clause directly, with no bool wrapper and no boost, whichever
        // constructor was used.
        if (collection.size() == 1) {

            return this.buildSingleQuery(propertyInfo,collection.iterator().next());
        }
        BoolQueryBuilder baseQuery = QueryBuilders.boolQuery();
        if (this.containsAll) {
            for (T val : this.collection) {
                baseQuery.must(this.buildSingleQuery(propertyInfo,val));
            }
        } else {
            // The count is passed to Elasticsearch unchecked; the containsAll path leaves it
            // unused at its default of zero.
            baseQuery.minimumNumberShouldMatch(this.minMatchRequired);
            for (T val : this.collection) {
                baseQuery.should(this.buildSingleQuery(propertyInfo,val));
            }
        }
        baseQuery.boost(getScore());
        return baseQuery;
    }
    /**
     * String properties that PropertyInfoSearchParamsParser reports as analyzed get a match query,
     * so the value is analyzed too; everything else gets an exact term query on the internal
     * search expression.
     */
    private QueryBuilder buildSingleQuery(PropertyInfo propInfo, T value) {
        if(propertyInfo.getType().equals("string")&&PropertyInfoSearchParamsParser.isAnalyzed(propertyInfo)){
            return QueryBuilders.matchQuery(
                    this.getInternalSearchExpression(), value);
        }else{
            return QueryBuilders.termQuery(
                    this.getInternalSearchExpression(), value);
        }
    }
}
