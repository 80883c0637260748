/*
 * Rebuilds past states of an entity instance from its stored list of diffs, restores an entity to
 * such a state, enriches diff contents for display, and reads and writes that history in MongoDB.
 * The code treats the history list as ordered oldest first: the first entry is taken as the
 * creation diff and the last supplies the latest snapshot revision. A past state is rebuilt by
 * copying the current data and undoing diffs from newest to oldest until the requested one is
 * reached, then validating the result with the type's manager. Restoring, history lookup and
 * enrichment all fetch the history through the injected history-kept aspect. The raw accessors
 * work on one document per entity in a collection whose name is the type's collection name plus a
 * suffix.
 */
package ir.galnemex.commons.cm.aspect.history_kept.model.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.aspect.history_kept.Aspect_HistoryKept;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityPropertyChangedFieldValues;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyNotFoundException;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerInterface;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerManager;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.EntityInterceptorManager;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityEnrichmentManager;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.iterators.IteratorIterable;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceMgr_HistoryKeptRelated {

    /**
     * Appended to the entity type's collection name; for example, a type stored in "Person" keeps
     * its history in "Person_History".
     */
    private static final String COLLECTION_NAME_HISTORY_POSTFIX = "_History";

    /**
     * The logger object
     **/
    private static final transient Logger logger = Logger.getLogger(EntityInstanceMgr_HistoryKeptRelated.class);

    @Autowired
    private Aspect_HistoryKept aspect_HistoryKept;
    @Autowired
    private EntityEnrichmentManager entityEnrichmentManager;
    @Autowired
    private EntityInstanceDAO entityInstanceDAO;
    @Autowired
    private MessageTranslator messageTranslator;
    @Autowired
    private CmContextInterface cmContext;

    /**
     * Scans the history from newest to oldest and returns the uid of the first diff whose revision
     * equals the requested one, so if several diffs share a revision the newest wins; throws
     * IllegalArgumentException when none match.
     */
    public String getExistingDiffUidByRevisionNumber(String uid, String entityTypeKey, int revision,
            boolean hasAccessToDeletedEntities) {
        EntityInstance entityInstance = getLatestRevision(uid, entityTypeKey, hasAccessToDeletedEntities);

        List<EntityInstanceDiff> history = aspect_HistoryKept.getHistoryOf(entityInstance);

        for (EntityInstanceDiff entityInstanceDiff : Lists.reverse(history)) {
            if (revision == entityInstanceDiff.getRevision()) {
                return entityInstanceDiff.getUid();
            }
        }
        throw new IllegalArgumentException(
                "Revision number \"" + revision + "\" not found for entityInsance uid \"" + entityInstance.getExtuid() + "\"");
    }

    /**
     * Returns a new EntityInstance holding the state right after the given diff. The input
     * instance is left unchanged because only a deep copy of its data is altered. For example,
     * with history [d1, d2, d3] and target d2, d3 is undone, then d2 matches, so the copy reflects
     * d1 and d2 only.
     */
    public EntityInstance getStateAfterDiff(EntityInstance entityInstance, String diffUid, boolean hasAccessToDeletedEntities)
            throws EntityInstanceHistoryKeptException, EntityTypeNotFoundException {

        ObjectNode newData = entityInstance.getData().deepCopy();
        List<EntityInstanceDiff> history = aspect_HistoryKept.getHistoryOf(entityInstance);

        // apply diffs from last to first one
        for (EntityInstanceDiff entityInstanceDiff : Lists.reverse(history)) {
            // requested diff found: newData now holds the state right after it
            if (entityInstanceDiff.getUid().equals(diffUid)) {
                // The rebuilt instance takes the target diff's snapshot revision rather than the
                // current one.
                EntityInstance finalEntityInstance = new EntityInstance(entityInstance, newData,
                        entityInstanceDiff.getSnapshotRevision());
                try {
                    // Validation failures are turned into EntityInstanceHistoryKeptException so
                    // callers learn which diff produced the invalid state.
                    EntityInstanceMgrProvider.getMgr(entityInstance.getEntityTypeKey()).validate(finalEntityInstance);
                    return finalEntityInstance;
                } catch (ValidationException e) {
                    throw new EntityInstanceHistoryKeptException(entityInstance.getExtuid(), diffUid, e.getErrorList(), e);
                }

            }
            // Reached only for diffs newer than the target. The newest-first order matters because
            // each backward step expects the data as it stood right after that diff.
            newData = entityInstanceDiff.applyOnJson_backward(newData);
        }
        // Reaching this point means no diff in the history has the requested uid, not even the
        // creation diff.
        throw new IllegalArgumentException(
                "Diff uid \"" + diffUid + "\" not found for entityInsance uid \"" + entityInstance.getExtuid() + "\"");
    }

    /**
     * Computes the historical state and writes it over the current entity through the type
     * manager's edit, using the current entity's uid. Validation errors from either the
     * reconstruction or the edit reach the caller as EntityInstanceHistoryKeptException.
     */
    public EntityInstance restoreToAfterDiff(EntityInstance entityInstance, String diffUid, boolean hasAccessToDeletedEntities)
            throws InconsistenceEntityVersionException, ValidationException, EntityTypeNotFoundException,
            EntityObjectNotFoundException, EntityInstanceHistoryKeptException {

        EntityInstance stateOfEntityInstanceAfterDiff = getStateAfterDiff(entityInstance, diffUid, hasAccessToDeletedEntities);

        try {
            return EntityInstanceMgrProvider.getMgr(entityInstance.getEntityTypeKey()).edit(entityInstance.getUid(),
                    stateOfEntityInstanceAfterDiff, hasAccessToDeletedEntities);
        } catch (ValidationException e) {
            throw new EntityInstanceHistoryKeptException(entityInstance.getExtuid(), diffUid, e.getErrorList(), e);
        }
    }

    /**
     * Relies on the history being ordered oldest first; an empty history makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public EntityInstanceDiff getCreationDiff(EntityInstance entityInstance) {
        List<EntityInstanceDiff> history = aspect_HistoryKept.getHistoryOf(entityInstance);
        return history.get(0);
    }

    public List<EntityInstanceDiff> getHistory(String entityInstance_uid, String entityTypeKey,
            boolean hasAccessToDeletedEntities, int depth)
            throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
        // Loads the current entity, with its latest snapshot revision, as the schema and context
        // for enrichment.
        EntityInstance rawEntityInstance = getLatestRevision
                (entityInstance_uid, entityTypeKey, hasAccessToDeletedEntities);
        return enrichHistory(rawEntityInstance, hasAccessToDeletedEntities, depth);
    }

    /**
     * Changes the diffs in place: each added, deleted and changed field value is replaced by its
     * enriched form down to the given depth. Property info comes from the current entity's schema,
     * so a field the type no longer defines raises PropertyNotFoundException, which is logged, and
     * its value is left raw.
     */
    public List<EntityInstanceDiff> enrichHistory
            (EntityInstance entityInstance, boolean hasAccessToDeletedEntities, int depth) {

        List<EntityInstanceDiff> history = aspect_HistoryKept.getHistoryOf(entityInstance);

        for (EntityInstanceDiff entityInstanceDiff : history) {
            ObjectNode addedFields = entityInstanceDiff.getAddedFields();
            if (addedFields != null) {
                // set only replaces the value of a key that already exists, so the set of field
                // names being iterated keeps the same keys.
                for (String propertyName : new IteratorIterable<String>(addedFields.fieldNames())) {
                    try {
                        PropertyInfo propertyInfo = entityInstance.getPropertyInfo(propertyName);
                        PropertyInstance historicalPropertyInstance = new PropertyInstance(
                                propertyInfo, addedFields.get(propertyName), entityInstance);
                        JsonNode enrichedAddedField =
                                entityEnrichmentManager.enrichPropertyInstance(historicalPropertyInstance,
                                        depth, hasAccessToDeletedEntities);
                        addedFields.set(propertyName, enrichedAddedField);
                    } catch (PropertyNotFoundException e) {
                        logger.warn("this error occurred in history enrichment", e);
                    }
                }
            }
            // Deleted fields hold the removed values and are enriched the same way as added
            // fields.
            ObjectNode deleteFields = entityInstanceDiff.getDeletedFields();
            if (deleteFields != null) {
                for (String propertyName : new IteratorIterable<String>(deleteFields.fieldNames())) {
                    try {
                        PropertyInfo propertyInfo = entityInstance.getPropertyInfo(propertyName);
                        PropertyInstance historicalPropertyInstance = new PropertyInstance(propertyInfo, deleteFields.get
                                (propertyName), entityInstance);
                        JsonNode enrichedAddedField =
                                entityEnrichmentManager.enrichPropertyInstance(historicalPropertyInstance,
                                        depth, hasAccessToDeletedEntities);
                        deleteFields.set(propertyName, enrichedAddedField);
                    } catch (PropertyNotFoundException e) {
                        logger.warn("this error occurred in history enrichment", e);
                    }
                }
            }
            ObjectNode changedFields = entityInstanceDiff.getChangedFields();
            if (changedFields != null) {
                for (String propertyName : new IteratorIterable<String>(changedFields.fieldNames())) {
                    try {
                        PropertyInfo propertyInfo = entityInstance.getPropertyInfo(propertyName);
                        // Each changed field holds an old/new value pair; both sides are enriched
                        // separately and the pair is serialized back into the same key.
                        EntityPropertyChangedFieldValues theChange =
                                JacksonUtils.deserilizeObject(changedFields.get(propertyName),
                                        EntityPropertyChangedFieldValues.class);
                        PropertyInstance historicalPropertyInstance_oldValue = new PropertyInstance(
                                propertyInfo, theChange.getOldValue(), entityInstance);
                        JsonNode enrichedChangedFieldOldValue =
                                entityEnrichmentManager.enrichPropertyInstance(historicalPropertyInstance_oldValue,
                                        depth, hasAccessToDeletedEntities);
                        PropertyInstance historicalPropertyInstance_newValue = new PropertyInstance(
                                propertyInfo, theChange.getNewValue(), entityInstance);
                        JsonNode enrichedChangedFieldNewValue =
                                entityEnrichmentManager.enrichPropertyInstance(historicalPropertyInstance_newValue,
                                        depth, hasAccessToDeletedEntities);
                        EntityPropertyChangedFieldValues theEnrichedChange = new EntityPropertyChangedFieldValues(
                                enrichedChangedFieldOldValue, enrichedChangedFieldNewValue);
                        changedFields.set(propertyName, JacksonUtils.serializeObjectAsJsonNode(theEnrichedChange));
                    } catch (JsonProcessingException e) {
                        logger.warn("An entity change history was found with bad json format");
                    } catch (PropertyNotFoundException e) {
                        logger.warn("this error occurred in history enrichment", e);
                    }
                }
            }
        }
        return history;
    }

    /**
     * Reads the raw history array and converts it to diff objects; when no history document exists
     * an empty list is returned instead of null.
     */
    public List<EntityInstanceDiff> getList(EntityInstance entityInstance)
            throws JsonProcessingException {
        JsonNode history = getHistory(entityInstance.getEntityType(), entityInstance);
        if (history == null) {
            return new ArrayList<EntityInstanceDiff>();
        }
        return JacksonUtils.convertToList(history, EntityInstanceDiff.class);
    }

    /**
     * Returns the historyKept field of the first document whose _uid matches the entity's uid, or
     * null when no document matches; JsonNode.get also gives null if the document lacks that
     * field.
     */
    public JsonNode getHistory(EntityType entityType, EntityInstance entityInstance) {
        DBCollection collection = getCollection(entityType);
        BasicDBObject whereQuery = new BasicDBObject().append("_uid", entityInstance.getUid());
        DBCursor findedObj = collection.find(whereQuery);
        if (findedObj.hasNext()) {
            DBObject dbObject = findedObj.next();
            ObjectNode convertedToObjectNode = MongoDBManager.getInstance().convertToObjectNode(dbObject);
            JsonNode jsonNode = convertedToObjectNode.get("historyKept");
            return jsonNode;
        }
        return null;
    }

    /**
     * Collects the index definitions of every registered special field and passes them to
     * getOrCreateCollection on each call, then opens the collection named after the type plus the
     * history suffix.
     */
    public DBCollection getCollection(EntityType entityType) {
        // Set indices
        BasicDBObject indices = new BasicDBObject();
        for (SpecialField specialField : SpecialFieldManager
                .getInstance().getSpecialFieldList()) {
            specialField.addIndexIfNeeded(indices);
        }
        return MongoDBManager.getInstance().getOrCreateCollection(
                entityType.getCollectionName() + COLLECTION_NAME_HISTORY_POSTFIX, indices);
    }

    /**
     * Writes the whole history list in one document of the form {_uid, historyKept}, replacing any
     * existing document for this uid or inserting a new one. The full list is rewritten on each
     * call, so callers pass the complete history and not just new diffs.
     */
    public void setHistoryFor(EntityInstance entityInstance, List<EntityInstanceDiff> history) {
        DBCollection collection = getCollection(entityInstance.getEntityType());
        ArrayNode historyArrayNode = (ArrayNode) new ObjectMapper().valueToTree(history);
        BasicDBObject whereQuery = new BasicDBObject("_uid", entityInstance.getUid());

        ObjectNode updatedObjectNode = new ObjectMapper().createObjectNode();
        updatedObjectNode.put("_uid", entityInstance.getUid());
        updatedObjectNode.set("historyKept", historyArrayNode);

        DBObject updatedDbObj = MongoDBManager.getInstance().convertToDbObject(updatedObjectNode);

        DBCursor find = collection.find(whereQuery);
        if (find.hasNext()) {

            // An update with a plain document and no operators replaces the matched document as a
            // whole, so any previous historyKept array is discarded.
            collection.update(whereQuery, updatedDbObj);
        } else {

            collection.insert(updatedDbObj);
        }
    }

    /**
     * Rebuilds the entity as it stood after the given diff, then applies the same read pipeline as
     * a normal fetch: the type's configured aspects run their after-get hooks, every registered
     * authorizer must allow reading, and outgoing interceptors produce the returned instance.
     */
    public EntityInstance getByUidAndDiffUid(String uid, String diffUid, String entityTypeKey, String extent,
            boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException, EntityTypeNotFoundException,
            AccessDeniedException, EntityInstanceHistoryKeptException {
        EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
        EntityInstance entityInstance = entityInstanceDAO.getByUid(entityType, uid, hasAccessToDeletedEntities);
        entityInstance = getStateAfterDiff(entityInstance, diffUid, hasAccessToDeletedEntities);
        if (entityInstance == null) {
            throw new EntityObjectNotFoundException(uid, entityTypeKey);
        }
        // Aspects run before authorization, so authorizers judge the instance as the aspects left
        // it.
        for (ConfiguredAspect configuredAspect : entityType.getConfiguredAspects()) {
            configuredAspect.getAspect().onAfterGetEntityInstance(entityInstance, extent);
        }

        //Checking accesses to read entity instance
        for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList()) {
            // A refusal from any single authorizer denies access; the username and the deciding
            // authorizer are logged before the exception is thrown.
            if (!authorizer.hasCurrentUserAccessToReadEntity(entityInstance, extent,
                    hasAccessToDeletedEntities)) {
                logger.info("user with username:'" + cmContext.getCurrentUserUsername() + "' havn't access to entity with uid='" + uid
                        + "' of type '" + entityTypeKey + "' decided by authorizer: " + authorizer);
                throw new AccessDeniedException(messageTranslator.getMessage("accessDenied.noAccessibleTopic"));
            }
        }

        return EntityInterceptorManager.getInstance().callOutgoingInterceptors(entityInstance,
                extent, 1, hasAccessToDeletedEntities);
    }

    /* Simple Query Methods */

    public EntityInstance getLatestRevision(String uid, String entityTypeKey, boolean hasAccessToDeletedEntities) {
        // Loads the current stored entity and stamps it with the snapshot revision of the newest
        // diff, so history lookups start from a known revision.
        EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
        EntityInstance entityInstance = entityInstanceDAO.getByUid(entityType, uid, hasAccessToDeletedEntities);
        entityInstance.setSnapshotRevision(getLatestSnapshotRevision(entityInstance));
        return entityInstance;
    }

    /**
     * Takes the last history entry as the newest; an empty history makes the index -1 and get
     * throws IndexOutOfBoundsException.
     */
    private Integer getLatestSnapshotRevision(EntityInstance entityInstance) {
        List<EntityInstanceDiff> history = aspect_HistoryKept.getHistoryOf(entityInstance);
        return history.get(history.size() - 1).getSnapshotRevision();
    }

}
