/*
 * Turns one search criterion into Mongo conditions and adds them to a caller-owned list, which the
 * shown callers later wrap in $and or $or.
 */
package ir.galnemex.commons.persistence.mongo;

import com.mongodb.BasicDBList;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;

public interface MongoSearchCriterionOnCriteriaApplier {

    void apply(SearchCriterion criterion, BasicDBList andList) throws InvalidSearchQueryException;

}
