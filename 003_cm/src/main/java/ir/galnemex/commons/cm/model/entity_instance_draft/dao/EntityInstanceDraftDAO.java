/*
 * Stores draft copies of entity instances in MongoDB, one collection per type, named after the
 * type's collection name plus "_draft". Every stored document carries "__type" holding the entity
 * type key. Reads filter on that field and strip it before wrapping the data in an EntityInstance,
 * and writes add it back. Deleted drafts stay stored with "_isDeleted" true and are hidden from
 * reads unless the caller may see deleted entities.
 */
package ir.galnemex.commons.cm.model.entity_instance_draft.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDraftDAO {

	public static final String TYPE_DISCRIMINATOR_KEY = "__type";
	public static final String COLLECTION_NAME_DRAFT_POSTFIX = "_draft";

	@Autowired
	private MongoDBManager mongoDBManager;

	public MongoDBManager getMongoDBManager() {
		return mongoDBManager;
	}

	public static EntityInstanceDraftDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityInstanceDraftDAO.class);
	}

	public DBCollection getDraftCollection(EntityType entityType) {
		return getOrCreateEntityDraftCollection(entityType);
	}

	/**
	 * Collects index definitions from every special field into one object, then passes the draft
	 * collection name and those indices to getOrCreateCollection; this runs on every collection
	 * lookup.
	 */
	private DBCollection getOrCreateEntityDraftCollection(EntityType entityType) {
		BasicDBObject indices = new BasicDBObject();
		for (SpecialField specialField : SpecialFieldManager.getInstance().getSpecialFieldList()) {
			specialField.addIndexIfNeeded(indices);
		}
		return mongoDBManager.getOrCreateCollection(entityType.getCollectionName() + COLLECTION_NAME_DRAFT_POSTFIX,
				indices);
	}

	/**
	 * Changes the given query in place. Using $ne true instead of equals false lets documents with
	 * no "_isDeleted" field still match.
	 */
	public void addAccessToDeletedEntitiesRestriction(BasicDBObject query, boolean hasAccessToDeletedEntities) {
		if (!hasAccessToDeletedEntities) {
			query.append("_isDeleted", new BasicDBObject("$ne", true));
		}
	}

	/**
	 * Returns the first matching draft or null. The caller's query object is modified: the
	 * deletion filter and "__type" are appended to it.
	 */
	public EntityInstance getOneEntityDraftByQuery(EntityType entityType, BasicDBObject query,
			boolean hasAccessToDeletedEntities) {
		String type = entityType.getKey();
		addAccessToDeletedEntitiesRestriction(query, hasAccessToDeletedEntities);
		DBCollection collection = getDraftCollection(entityType);

		query = query.append(TYPE_DISCRIMINATOR_KEY, type);

		// limit(1) and the return inside the loop mean at most one document is read, so the while
		// acts as an if.
		DBCursor cursor = collection.find(query).limit(1);
		while (cursor.hasNext()) {
			DBObject res = cursor.next();
			ObjectNode data = mongoDBManager.convertToObjectNode(res);
			data.remove(TYPE_DISCRIMINATOR_KEY);
			return new EntityInstance(entityType, data);
		}
		return null;
	}

	/**
	 * Same lookup as getOneEntityDraftByQuery, but it builds its own query on "_uid".
	 */
	public EntityInstance getByUid(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) {
		BasicDBObject query = new BasicDBObject().append("_uid", uid);
		addAccessToDeletedEntitiesRestriction(query, hasAccessToDeletedEntities);
		DBCollection collection = getDraftCollection(entityType);
		query = query.append(TYPE_DISCRIMINATOR_KEY, entityType.getKey());

		DBCursor cursor = collection.find(query).limit(1);
		while (cursor.hasNext()) {
			DBObject res = cursor.next();
			ObjectNode node = mongoDBManager.convertToObjectNode(res);
			node.remove(TYPE_DISCRIMINATOR_KEY);
			return new EntityInstance(entityType, node);
		}
		return null;
	}

	/**
	 * Upserts by "__type" plus "_uid". The existence check includes deleted drafts, so a
	 * soft-deleted draft with the same uid is overwritten rather than duplicated.
	 */
	public void addOrUpdate(EntityInstance entityInstance) {
		BasicDBObject toSaveObject = (BasicDBObject) mongoDBManager.convertToDbObject(entityInstance.getData());
		// Written into the stored document so that type-filtered reads find it; readers remove it
		// again.
		toSaveObject.append(TYPE_DISCRIMINATOR_KEY, entityInstance.getEntityTypeKey());

		BasicDBObject query = new BasicDBObject().append(TYPE_DISCRIMINATOR_KEY, entityInstance.getEntityTypeKey())
				.append("_uid", entityInstance.getUid());

		DBCollection collection = getDraftCollection(entityInstance.getEntityType());

		EntityInstance oldEntityInstance = getOneEntityDraftByQuery(entityInstance.getEntityType(), query, true);
		if (oldEntityInstance == null) {
			//entity was not found, so do insert instead!
			collection.insert(toSaveObject);
		} else {
			// The object has no update operators, so MongoDB replaces the whole matched document
			// with it.
			collection.update(query, toSaveObject);
		}
	}

	/**
	 * Returns true only if a draft with this uid exists with "_isDeleted" exactly true.
	 */
	public boolean isDeleted(EntityType entityType, String uid) {
		BasicDBObject query = new BasicDBObject().append("_uid", uid).append(
				"_isDeleted", Boolean.TRUE);
		// Passing true keeps the deletion filter from being appended; under the same "_isDeleted"
		// key it would replace the true condition in the query.
		EntityInstance oneEntity = getOneEntityDraftByQuery(entityType, query, Boolean.TRUE);
		if (oneEntity == null) {
			return false;
		} else {
			return true;
		}
	}
}
