/*
 * Reads and writes entity instances in MongoDB, where each document carries a __type field naming
 * its entity type. Lookups add that discriminator and, unless the caller may see deleted entities,
 * an _isDeleted != true condition. They then strip __type before wrapping the JSON in an
 * EntityInstance. Collections come from getOrCreateEntityCollection, which first gathers the
 * indices requested by special fields and configured aspects. List reads and counts delegate to
 * EntityInstancePagedList. Search goes through a MongoDBSearcher that routes custom restrictions
 * to an optional applier bean or to an overridable hook.
 */
package ir.galnemex.commons.cm.model.entity_instance.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.search.MongoCustomSearchApplierInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.paged_list.util.TransformedPagedList;
import ir.galnemex.commons.persistence.mongo.MongoDBSearcher;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.Transformer;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO {
    private final static transient Logger logger = Logger.getLogger(EntityInstanceDAO.class);

    /**
     * The applier bean is optional. A missing definition is only logged at debug level and leaves
     * the field null, which sends custom restrictions to applyCustomSearchCriterion.
     */
    private EntityInstanceDAO() {
        try {
            mongoCustomSearchApplier = ApplicationContextProvider.getInitializedApplicationContext()
                    .getBean(MongoCustomSearchApplierInterface.class);
        } catch (NoSuchBeanDefinitionException e) {
            if (logger.isDebugEnabled())
                logger.debug("MongoCustomSearchApplierInterface is not defined in applicationContext, default one will be used instead.");
        }
    }

    /**
     * addOrUpdate writes this key into each document, and every read path removes it again, so
     * EntityInstance data returned here never contains it.
     */
    public static final String TYPE_DISCRIMINATOR_KEY = "__type";

    /**
     * Returns the container-managed instance; with a private constructor, callers get this class
     * here or by injection.
     */
    public static EntityInstanceDAO getInstance() {
        return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityInstanceDAO.class);
    }

    @Autowired
    private MongoDBManager mongoDBManager;

    public MongoDBManager getMongoDBManager() {
        return mongoDBManager;
    }

    /**
     * Returns the corresponding collection for the {@link ir.galnemex.commons.cm.model.entity_type.EntityType}. The
     * collection will be created if it doesn't exist.
     * <p/>
     * For each {@link SpecialField} and each {@link ir.galnemex.commons.cm.aspect.ConfiguredAspect} its
     * corresponding index will be added in the collection if needed.
     *
     * @param entityType the {@link ir.galnemex.commons.cm.model.entity_type.EntityType} of the collection that you want
     *                   to get.
     * @return the {@link com.mongodb.DBCollection} corresponding to the entity type.
     */
    public DBCollection getCollection(final EntityType entityType) {
        return getOrCreateEntityCollection(entityType);
    }

    /**
     * Returns the corresponding collection for the {@link ir.galnemex.commons.cm.model.entity_type.EntityType}. The
     * collection will be created if it doesn't exist.
     * <p/>
     * For each {@link SpecialField} and each {@link ir.galnemex.commons.cm.aspect.ConfiguredAspect} its
     * corresponding index will be added in the collection if needed.
     *
     * @param entityType the {@link ir.galnemex.commons.cm.model.entity_type.EntityType} of the collection that you want
     *                   to get.
     * @return the {@link com.mongodb.DBCollection} corresponding to the entity type.
     */
    private DBCollection getOrCreateEntityCollection(final EntityType entityType) {
        // The index spec is rebuilt on every call, so each getCollection call gathers the
        // special-field and aspect indices again before asking the manager for the collection.
        final BasicDBObject indices = new BasicDBObject();

        for (SpecialField specialField : SpecialFieldManager.getInstance().getSpecialFieldList()) {
            specialField.addIndexIfNeeded(indices);
        }

        for (final ConfiguredAspect configuredAspect : entityType.getConfiguredAspects()) {
            configuredAspect.getAspect().addIndicesIfNeeded(indices);
        }

        return mongoDBManager.getOrCreateCollection(entityType.getCollectionName(), indices);
    }

    /**
     * Modifies the given query in place. $ne true also matches documents with no _isDeleted field
     * or with false, so only entries explicitly marked deleted are hidden. Because append replaces
     * an existing key, a caller's own _isDeleted condition is overwritten when access is false.
     */
    public void addAccessToDeletedEntitiesRestriction(final BasicDBObject query,
            final boolean hasAccessToDeletedEntities) {
        if (!hasAccessToDeletedEntities)
            query.append("_isDeleted",
                    new BasicDBObject("$ne", Boolean.valueOf(true)));
    }

    /**
     * The caller's query object is modified: the deletion filter and __type are appended to it.
     * With limit 1 and no sort, the first match in the server's natural order is returned, or null
     * when nothing matches.
     */
    public EntityInstance getOneEntityByQuery(final EntityType entityType, BasicDBObject query,
            final boolean hasAccessToDeletedEntities) {
        String type = entityType.getKey();
        addAccessToDeletedEntitiesRestriction(query, hasAccessToDeletedEntities);
        DBCollection collection = getCollection(entityType);

        query = query.append(TYPE_DISCRIMINATOR_KEY, type);
        final DBCursor cursor = collection.find(query).limit(1);
        if (cursor.hasNext()) {
            DBObject res = cursor.next();
            final ObjectNode data = mongoDBManager.convertToObjectNode(res);
            data.remove(TYPE_DISCRIMINATOR_KEY);
            return new EntityInstance(entityType, data);
        }
        return null;
    }

    /**
     * The returned list runs its queries only when items or the total size are requested.
     */
    public PagedList<EntityInstance> getEntitiesPaged(final EntityType entityType,
            final boolean hasAccessToDeletedEntities, final OrderEntry orderEntry) {
        return new EntityInstancePagedList(this, entityType, hasAccessToDeletedEntities, orderEntry);
    }

    public long countAllEntities(final EntityType entityType, final boolean hasAccessToDeletedEntities) {
        // A null query makes the paged list start from an empty filter, so all entities of the
        // type are counted, subject to the deletion filter.
        return countByQuery(entityType, hasAccessToDeletedEntities, null);
    }

    public PagedList<EntityInstance> getEntitiesByQuery(final EntityType entityType,
            final boolean hasAccessToDeletedEntities, final BasicDBObject query) {
        return new EntityInstancePagedList(this, entityType, hasAccessToDeletedEntities, query);
    }

    public long countByQuery(final EntityType entityType, final boolean hasAccessToDeletedEntities,
            final BasicDBObject query) {
        final EntityInstancePagedList entityInstancePagedList = new EntityInstancePagedList(this, entityType,
                hasAccessToDeletedEntities, query);
        return entityInstancePagedList.getTotalSize();
    }

    public List<EntityInstance> getAllEntities(final EntityType entityType, final boolean hasAccessToDeletedEntities) {
        final EntityInstancePagedList entityInstancePagedList = new EntityInstancePagedList(this, entityType,
                hasAccessToDeletedEntities);
        // A page size of -1 skips both skip and limit in getItems, so every matching entity is
        // loaded into memory and the start index is ignored.
        return entityInstancePagedList.getItems(0, -1);

    }

    // for subclasses
    protected void applyCustomSearchCriterion(final SimpleCustomRestriction restriction, final BasicDBList andList)
            throws InvalidSearchQueryException {
        logger.error("Unhandled SimpleCustomRestriction");
        throw new IllegalStateException("Unhandled SimpleCustomRestriction");
    }

    /**
     * Field initializers run before the constructor body, so this null is written first and the
     * constructor's lookup result then replaces it.
     */
    private MongoCustomSearchApplierInterface mongoCustomSearchApplier = null;

    /**
     * Decides on each call where custom restrictions go, and builds EntitySearchPagedList pages,
     * whose conversion strips __type from each result.
     */
    private final MongoDBSearcher mongoDBSearcher = new MongoDBSearcher() {
        protected void applyCustomRestriction(final SimpleCustomRestriction restriction, final BasicDBList andList)
                throws InvalidSearchQueryException {
            if (mongoCustomSearchApplier != null)
                mongoCustomSearchApplier.applyCustomRestriction(restriction, andList);
            else
                applyCustomSearchCriterion(restriction, andList);
        }

        @Override
        protected EntitySearchPagedList createPagedList(DBCollection collection, BasicDBObject query,
                BasicDBObject orderEntries) {
            return new EntitySearchPagedList(collection, query, orderEntries);
        }
    };


    /**
     * Passes the search query to the searcher as given; the type and deletion filters added by the
     * other readers are not added here. The transformer wraps each ObjectNode of the inner list in
     * an EntityInstance of entityType.
     */
    public PagedList<EntityInstance> search(final EntityType entityType, final SearchQuery searchQuery)
            throws InvalidSearchQueryException {
        final DBCollection collection = getOrCreateEntityCollection(entityType);

        final PagedList<ObjectNode> innerPagedList = mongoDBSearcher.search(collection, searchQuery);
        return TransformedPagedList.createWithItemTransformer(innerPagedList,
                new Transformer<ObjectNode, EntityInstance>() {
                    @Override
                    public EntityInstance transform(final ObjectNode objectNode) {
                        return new EntityInstance(entityType, objectNode);
                    }
                });
    }

    /**
     * Same lookup shape as getOneEntityByQuery, but on a freshly built _uid query, so no caller
     * object is modified. Returns null when no matching document exists.
     */
    public EntityInstance getByUid(final EntityType entityType, final String uid,
            final boolean hasAccessToDeletedEntities) {
        BasicDBObject query = new BasicDBObject().append("_uid", uid);
        addAccessToDeletedEntitiesRestriction(query, hasAccessToDeletedEntities);
        DBCollection collection = getCollection(entityType);

        query.append(TYPE_DISCRIMINATOR_KEY, entityType.getKey());
        final DBCursor cursor = collection.find(query).limit(1);
        if (cursor.hasNext()) {
            DBObject res = cursor.next();
            final ObjectNode node = mongoDBManager.convertToObjectNode(res);
            node.remove(TYPE_DISCRIMINATOR_KEY);
            return new EntityInstance(entityType, node);
        }
        return null;
    }

    public List<EntityInstance> getByUidList(final EntityType entityType, final List<String> uids,
            final boolean hasAccessToDeletedEntities) {
        final BasicDBList uidList = new BasicDBList();
        uidList.addAll(uids);
        // $in fetches all requested documents in one round trip; an empty uids list matches
        // nothing and yields an empty result.
        BasicDBObject query = new BasicDBObject().append("_uid",
                new BasicDBObject("$in", uidList));

        addAccessToDeletedEntitiesRestriction(query, hasAccessToDeletedEntities);
        DBCollection collection = getCollection(entityType);

        query.append(TYPE_DISCRIMINATOR_KEY, entityType.getKey());
        final DBCursor cursor = collection.find(query);
        final Map<String, EntityInstance> outMap = new HashMap<String, EntityInstance>();
        while (cursor.hasNext()) {
            final DBObject res = cursor.next();
            final ObjectNode node = mongoDBManager.convertToObjectNode(res);
            node.remove(TYPE_DISCRIMINATOR_KEY);
            final EntityInstance entityInstance = new EntityInstance(entityType, node);
            outMap.put(entityInstance.getExtuid(), entityInstance);
        }

        final List<EntityInstance> outList = new ArrayList<EntityInstance>();
        // Walks uids in the given order so the output follows the request. A uid with no stored
        // match is skipped, and a uid listed twice appears twice.
        for (final String uid : uids) {
            if (outMap.containsKey(uid)) {
                outList.add(outMap.get(uid));
            }
        }
        return outList;
    }

    /**
     * Existence is checked with deleted entities included, so a soft-deleted document with the
     * same __type and _uid is replaced rather than duplicated. The update passes a document
     * without operators, so the stored document is replaced wholesale by the new data plus __type.
     */
    public void addOrUpdate(final EntityInstance entityInstance) {
        final BasicDBObject toSaveObject = (BasicDBObject) mongoDBManager.convertToDbObject(entityInstance.getData());
        toSaveObject.append(TYPE_DISCRIMINATOR_KEY, entityInstance.getEntityTypeKey());
        BasicDBObject query = new BasicDBObject().append(TYPE_DISCRIMINATOR_KEY, entityInstance.getEntityTypeKey())
                .append("_uid", entityInstance.getUid());
        final DBCollection collection = getCollection(entityInstance.getEntityType());
        // getOneEntityByQuery appends __type to query again. append replaces that key with the
        // same value, so the later update still matches on __type and _uid.
        EntityInstance oldEntityInstance = getOneEntityByQuery(entityInstance.getEntityType(), query, true);
        if (oldEntityInstance == null) {
            collection.insert(toSaveObject);
        } else {
            collection.update(query, toSaveObject);
        }
    }

    public boolean isDeleted(final EntityType entityType, final String uid) {
        final BasicDBObject query = new BasicDBObject().append("_uid", uid).append(
                "_isDeleted", true);
        // Passing true matters here. With false, the helper would write _isDeleted $ne true over
        // the existing _isDeleted true key, and the lookup would find only documents that are not
        // deleted.
        EntityInstance oneEntity = this.getOneEntityByQuery(entityType, query, true);
        if (oneEntity == null)
            return false;
        else
            return true;
    }

    /**
     * Reads the collection directly from the manager singleton, without the index setup that
     * getCollection does. Returns storageSize from the collection stats, or -1 when the stats lack
     * that field.
     */
    public long getStorageSize(EntityType entityType) {
        final String collectionName = entityType.getCollectionName();
        DBCollection collection = MongoDBManager.getInstance().getCollection(collectionName);
        CommandResult stats = collection.getStats();
        if (stats.containsField("storageSize"))
            return stats.getLong("storageSize");
        else {
            logger.info("Stats doesn't have storageSize, stats: " + stats);
            return -1;
        }
    }
}
