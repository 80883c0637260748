/*
 * Stores relations between entities as documents in a MongoDB collection, converting Relation
 * objects to and from Mongo documents through the shared Jackson object mapper. Every read and
 * write first obtains the collection through getOrCreateRelationCollection, which hands the
 * collection name and a text index spec to mongoDBManager. Before an insert or update, each
 * attachment hash is replaced by the hash of the file that the CM context persists for it. Soft
 * deletion is an isDeleted flag that is set in bulk, while delete removes documents outright.
 */
package ir.galnemex.commons.cm.aspect.relation.model.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class RelationDAO implements MongoIndexes {

	public static final String COLLECTION_NAME = "CM_relation_col";

	@Autowired
	private MongoDBManager mongoDBManager;

	@Autowired
	private CmContextInterface cmContext;

	@Autowired
	private UidGenerator uidGenerator;

	public DBCollection getOrCreateRelationCollection() {

		// MongoDB allows one text index per collection, so these five fields form a single
		// compound text index rather than five separate ones.
		BasicDBObject indices = new BasicDBObject("sourceEntityUid", "text").append("sourceEntityType", "text")
				.append("destEntityUid", "text").append("destEntityType", "text").append("relationUid", "text");

		return mongoDBManager.getOrCreateCollection(COLLECTION_NAME, indices);

	}

	/**
	 * Goes through a JSON string: Jackson serializes the relation and the Mongo JSON parser turns
	 * the string into a DBObject. On a serialization error it prints the stack trace and returns
	 * null.
	 */
	private DBObject getRelationDBObject(Relation relation) {

		String relationString;
		try {
			relationString = ObjectMapperProvider.getObjectMapper().writeValueAsString(relation);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return null;
		}

		return (DBObject) JSON.parse(relationString);
	}

	/**
	 * Matches on both relationUid and isDeleted, so a relation in the other deletion state is not
	 * found. The findOne result goes straight to convertToObjectNode, with no null check like the
	 * one-argument overload has.
	 */
	public Relation getByUid(String uid, boolean isDeleted) throws JsonProcessingException {

		BasicDBObject query = new BasicDBObject().append("relationUid", uid).append("isDeleted", isDeleted);
		DBObject relationDBObject = getOrCreateRelationCollection().findOne(query);

		ObjectNode relationNode = mongoDBManager.convertToObjectNode(relationDBObject);

		return ObjectMapperProvider.getObjectMapper().treeToValue(relationNode, Relation.class);

	}

	/**
	 * Matches on relationUid alone, whatever the deletion state, and returns null when no document
	 * matches.
	 */
	public Relation getByUid(String uid) throws JsonProcessingException {

		BasicDBObject query = new BasicDBObject().append("relationUid", uid);
		DBObject relationDBObject = getOrCreateRelationCollection().findOne(query);

		if (relationDBObject == null)
			return null;

		ObjectNode relationNode = mongoDBManager.convertToObjectNode(relationDBObject);

		return ObjectMapperProvider.getObjectMapper().treeToValue(relationNode, Relation.class);

	}

	/**
	 * The returned cursor covers every relation, deleted ones included, and the caller is
	 * responsible for iterating and closing it.
	 */
	public Cursor getAll() {

		BasicDBObject query = new BasicDBObject();
		DBCollection collection = getOrCreateRelationCollection();
		DBCursor cursor = collection.find(query);

		return cursor;
	}

	/**
	 * Always overwrites any uid on the incoming relation. The relation object is changed in place
	 * (uid and attachment hashes) before it is serialized, so the stored document carries the new
	 * values.
	 */
	public void add(Relation relation) {

		String generatedUid = uidGenerator.generateUid();
		relation.setUid(generatedUid);

		persistAttachmentsAndUpdateHash(relation);

		DBObject relationData = getRelationDBObject(relation);
		getOrCreateRelationCollection().insert(relationData);

	}

	/**
	 * The legacy update without an operator replaces the entire first document matching
	 * relationUid with the serialized relation. Fields absent from the relation are lost, and
	 * nothing is inserted when no document matches.
	 */
	public void edit(Relation relation) {

		persistAttachmentsAndUpdateHash(relation);

		DBObject relationData = getRelationDBObject(relation);

		BasicDBObject whereQuery = new BasicDBObject().append("relationUid", relation.getUid());
		getOrCreateRelationCollection().update(whereQuery, relationData);

	}

	/**
	 * Physically removes every document with this uid, unlike changeIsDeleted, which only sets the
	 * flag.
	 */
	public void delete(Relation relation) {

		BasicDBObject whereQuery = new BasicDBObject().append("relationUid", relation.getUid());
		getOrCreateRelationCollection().remove(whereQuery);

	}

	/**
	 * Attachments whose hash is null are skipped.
	 */
	private void persistAttachmentsAndUpdateHash(Relation relation) {

		for (AttachmentData attachmentData : SimpleJava.wrapNotNull(relation.getAttachments())) {

			String attachmentHash = attachmentData.getHash();

			if (attachmentHash == null)
				continue;

			try {
				CmFileInterface persistedAttachmentFile = cmContext.persistTempFile(attachmentHash);
				attachmentData.setHash(persistedAttachmentFile.getHashCodeString());
			} catch (UploadedFileNotFoundException e) {
				// A missing uploaded file aborts add or edit with a bad-request ResponseException
				// before the relation is written. Attachments earlier in the list may already have
				// been persisted and had their hashes changed on the object.
				throw ResponseException.createWithStatus_BadRequest(e.getMessage());
			}

		}

	}

	/**
	 * The entity is the source here, and relations are returned whatever their relationDirection.
	 */
	public List<Relation> getForwardRelationsFor(String entityKey, String entityUid, boolean deleted) {

		BasicDBObject whereQuery = new BasicDBObject().append("sourceEntityType", entityKey)
				.append("sourceEntityUid", entityUid).append("isDeleted", deleted);

		return mongoDBManager.getList(RelationDAO.COLLECTION_NAME, whereQuery, 1, -1, Relation.class);
	}

	/**
	 * The entity is the destination here, matched by type and uid.
	 */
	public List<Relation> getBackwardRelationsFor(String entityKey, String entityUid, boolean deleted) {

		// only relations stored with direction 2 are followed backward
		BasicDBObject whereQuery = new BasicDBObject().append("destEntityType", entityKey)
				.append("destEntityUid", entityUid).append("relationDirection", 2)
				.append("isDeleted", deleted);

		return mongoDBManager.getList(RelationDAO.COLLECTION_NAME, whereQuery, 1, -1, Relation.class);
	}

	public void changeIsDeleted(String relationUid, boolean newValue) {

		BasicDBObject searchQuery = new BasicDBObject("relationUid", relationUid);
		DBCollection Collection = getOrCreateRelationCollection();

		BasicDBObject updateQuery = new BasicDBObject();
		updateQuery.append("$set", new BasicDBObject().append("isDeleted", newValue));
		// Because of $set, only isDeleted changes, and updateMulti applies it to every document
		// with this uid.
		Collection.updateMulti(searchQuery, updateQuery);

	}

	/**
	 * entityKey takes no part in the query, so every relation whose source or destination uid
	 * equals the given uid is flagged deleted, whatever its entity types.
	 */
	public void deleteRelatedRelations(String entityKey, String sourceOrDestuid) {

		BasicDBObject condition1 = new BasicDBObject("sourceEntityUid", sourceOrDestuid);
		BasicDBObject condition2 = new BasicDBObject("destEntityUid", sourceOrDestuid);
		BasicDBList or = new BasicDBList();

		or.add(condition1);
		or.add(condition2);

		BasicDBObject searchQuery = new BasicDBObject("$or", or);
		DBCollection Collection = getOrCreateRelationCollection();

		BasicDBObject updateQuery = new BasicDBObject();
		updateQuery.append("$set", new BasicDBObject().append("isDeleted", true));

		Collection.updateMulti(searchQuery, updateQuery);
	}

}
