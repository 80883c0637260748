/*
 * Stores verification codes as documents in one MongoDB collection. Each VerificationCodeInstance
 * is turned into a Jackson tree and then a DBObject, and read back the same way. Invalidation
 * never deletes anything; it only sets enable to false.
 */
package ir.galnemex.commons.user_verification.model.verification_code_instance.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.user_verification.model.verification_code_instance.VerificationCodeInstance;
import ir.galnemex.commons.user_verification.model.verification_code_instance.exception.InvalidVerificationCodeInstanceFoundException;
import ir.galnemex.commons.util.jackson.JacksonUtils;

public class VerificationCodeInstanceDAO {
	// @formatter:off
	public static final String COLLECTION_NAME	= "uv_verification_code_instance";

	/**
	 * These names match the bean's JSON property names, because documents are written from the
	 * Jackson serialization of VerificationCodeInstance.
	 */
	public static final String	PROP_PHONE_NUMBER	= "phoneNumber";
	public static final String	PROP_TOKEN			= "token";
	public static final String	PROP_CREATION_DATE	= "creationDate";
	public static final String	PROP_EXPIRATION_DATE= "expirationDate";
	public static final String	PROP_ENABLE			= "enable";

	// @formatter:on

	public static VerificationCodeInstanceDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(VerificationCodeInstanceDAO.class);
	}

	public DBCollection getCollection() {
		// Both documents are empty, so the collection is fetched or created without requesting
		// extra indexes.
		BasicDBObject indices = new BasicDBObject();
		BasicDBObject indicesOptions = new BasicDBObject();

		return MongoDBManager.getInstance().getOrCreateCollection(COLLECTION_NAME, indices, indicesOptions);
	}

	public void save(VerificationCodeInstance verificationCodeInstance) {
		DBObject serializedVci = serialize(verificationCodeInstance);

		// Save inserts when the document has no _id, and the bean itself has no id property.
		this.getCollection().save(serializedVci);
	}

	public VerificationCodeInstance getByPhoneNumberAndTokenAndEnabled(String phoneNumber, String token) {
		BasicDBObject query = new BasicDBObject().append(PROP_PHONE_NUMBER, phoneNumber)
				.append(PROP_TOKEN, token)
				.append(PROP_ENABLE, true);
		// No sort is applied, so if several enabled documents share this phone and token, any one
		// of them may be returned.
		DBCursor cursor = this.getCollection().find(query).limit(1);
		if (cursor.hasNext()) {
			DBObject res = cursor.next();
			VerificationCodeInstance result = deserialize(res);
			return result;
		} else {
			// Null covers every miss: a record that never existed, one that was invalidated, or a
			// phone and token that differ.
			return null;
		}
	}

	public void invalidateAll(String phoneNumber) {
		BasicDBObject query = new BasicDBObject().append(PROP_PHONE_NUMBER, phoneNumber);
		// $set changes only the enable field and keeps the dates. Through updateMulti, every
		// document for the phone is disabled.
		BasicDBObject operation = new BasicDBObject("$set", new BasicDBObject(PROP_ENABLE, false));
		this.getCollection().updateMulti(query, operation);
	}

	public void invalidate(String phoneNumber, String token) {
		BasicDBObject query = new BasicDBObject().append(PROP_PHONE_NUMBER, phoneNumber)
				.append(PROP_TOKEN, token);
		BasicDBObject operation = new BasicDBObject("$set", new BasicDBObject(PROP_ENABLE, false));
		// A plain update changes at most one matching document, unlike invalidateAll.
		this.getCollection().update(query, operation);
	}

	private DBObject serialize(VerificationCodeInstance vci) {
		ObjectNode vciJsonObject = (ObjectNode) JacksonUtils.serializeObjectAsJsonNode(vci);
		return MongoDBManager.getInstance().convertToDbObject(vciJsonObject);
	}

	private VerificationCodeInstance deserialize(DBObject vciDbObj) {
		ObjectNode vciObjectNode = MongoDBManager.getInstance().convertToObjectNode(vciDbObj);
		try {
			return JacksonUtils.deserilizeObject(vciObjectNode, VerificationCodeInstance.class);
		} catch (JsonProcessingException e) {
			// Wraps the checked Jackson error in an unchecked exception, so callers need not
			// declare it.
			throw new InvalidVerificationCodeInstanceFoundException(e);
		}
	}
}
