/*
 * Turns a SearchQuery into a Mongo filter and sort, and returns a paged list that runs them
 * against a collection later. Each top-level criterion goes through one applier per searcher,
 * which adds its condition to a shared AND list. That list becomes the $and filter, or an empty
 * filter when nothing was added. Subclasses change behaviour by overriding applyCustomRestriction
 * for custom criteria, createPagedList for the result type, or createMongoCriteriaApplier for the
 * applier itself.
 */
package ir.galnemex.commons.persistence.mongo;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.AbstractSynchronizedLazy;

public class MongoDBSearcher {

    /**
     * By default every custom restriction is rejected. The default applier forwards both top-level
     * and nested custom restrictions here, so a subclass that accepts them must override this.
     */
    protected void applyCustomRestriction(final SimpleCustomRestriction restriction, BasicDBList andList)
            throws InvalidSearchQueryException {
        throw new IllegalStateException("Unhandled SimpleCustomRestriction");
    }

    protected MongoDBCursorPagedList createPagedList(DBCollection collection, BasicDBObject query,
            BasicDBObject orderEntries) {
        return new MongoDBCursorPagedList(collection, query, orderEntries);
    }

    protected void applySearchCriterion(SearchCriterion criterion, BasicDBList andList)
            throws InvalidSearchQueryException {
        getMongoSearchCriterionOnCriteriaApplier().apply(criterion, andList);
    }

    public PagedList<ObjectNode> search(DBCollection collection, SearchQuery searchQuery)
            throws InvalidSearchQueryException {
        final BasicDBList andList = new BasicDBList();
        // The criteria pass through SimpleJava.wrapNotNull before iterating, and each one may add
        // zero or more conditions to andList.
        for (SearchCriterion criterion : SimpleJava.wrapNotNull(searchQuery.getCriteria()))
            applySearchCriterion(criterion, andList);

        final BasicDBObject query;
        // When no conditions were added, the filter is {}, which matches every document, and no
        // empty $and is sent.
        if (andList.isEmpty())
            query = new BasicDBObject();
        else
            query = new BasicDBObject(MongoQueryOperators.LOGICAL_AND, andList);
        // No query runs here. The paged list runs find and count only when pages or the total size
        // are requested.
        final BasicDBObject orderEntries = MongoDBSearchConverter.convertOrderEntries(searchQuery.getOrderEntries());
        return createPagedList(collection, query, orderEntries);
    }

    /**
     * The applier is obtained through this holder's get, whose create step calls the overridable
     * createMongoCriteriaApplier.
     */
    private AbstractSynchronizedLazy<MongoSearchCriterionOnCriteriaApplier> syn_mongoCriteriaApplier = new AbstractNotNullSynchronizedLazy<MongoSearchCriterionOnCriteriaApplier>() {
        @Override
        public MongoSearchCriterionOnCriteriaApplier create() {
            return createMongoCriteriaApplier();
        }
    };

    /**
     * This method is final so that all criteria go through the one held applier. To change the
     * applier, override createMongoCriteriaApplier instead.
     */
    protected final MongoSearchCriterionOnCriteriaApplier getMongoSearchCriterionOnCriteriaApplier() {
        return syn_mongoCriteriaApplier.get();
    }

    protected AbstractMongoSearchCriterionOnCriteriaApplier createMongoCriteriaApplier() {
        // The anonymous applier forwards custom restrictions to this searcher's hook, so
        // overriding applyCustomRestriction is enough without writing a new applier.
        return new AbstractMongoSearchCriterionOnCriteriaApplier() {
            @Override
            protected void applyCustomRestriction(SimpleCustomRestriction criterion, BasicDBList andList)
                    throws InvalidSearchQueryException {
                MongoDBSearcher.this.applyCustomRestriction(criterion, andList);
            }
        };
    }

}
