/*
 * Sends each search criterion either to a subclass hook or to the shared converter, and adds the
 * resulting Mongo condition to the caller's list.
 */
package ir.galnemex.commons.persistence.mongo;

import com.mongodb.BasicDBList;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;

public abstract class AbstractMongoSearchCriterionOnCriteriaApplier implements MongoSearchCriterionOnCriteriaApplier {

    @Override
    public void apply(SearchCriterion criterion, BasicDBList andList) throws InvalidSearchQueryException {
        // Custom restrictions have no generic Mongo form, so the subclass decides what to add, if
        // anything. Any other type becomes one converted entry, or convert throws. Passing this
        // lets nested AND/OR groups come back through apply.
        if (criterion instanceof SimpleCustomRestriction)
            applyCustomRestriction((SimpleCustomRestriction) criterion, andList);
        else
            andList.add(MongoDBSearchConverter.convert(criterion, this));
    }

    protected abstract void applyCustomRestriction(SimpleCustomRestriction criterion, BasicDBList andList)
            throws InvalidSearchQueryException;

}
