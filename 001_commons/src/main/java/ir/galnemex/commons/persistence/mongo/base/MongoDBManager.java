/*
 * Spring-wired access point to one database of a MongoClient, chosen by the required dbName
 * property; getDB resolves that database on every call. It creates collections with an index on
 * first use and converts between driver documents, Jackson trees and JSON text. It also reads
 * pages of a collection into typed objects and runs database-wide operations such as server-side
 * evaluation, status and dropping the database.
 */
package ir.galnemex.commons.persistence.mongo.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class MongoDBManager {

	private final static transient Logger logger = Logger.getLogger(MongoDBManager.class);

	public static final String MONGO_ID_KEY = "_id";
	/**
	 * Sorts by descending _id. Driver-generated ObjectIds start with a creation timestamp, so this
	 * lists the newest such documents first.
	 */
	public static final DBObject SORT_BY_MONGO_ID = new BasicDBObject(MONGO_ID_KEY, -1);

	@Autowired
	public MongoClient mongoClient;
	public String dbName;

	/**
	 * @return {@link #dbName}
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @param dbName <ul>
	 *            <li>The new value of {@link #dbName}</li>
	 *            <li>Mandatory: true</li></ul>
	 */
	@Required
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * For code outside Spring injection; the application context has to be initialized already.
	 */
	public static MongoDBManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(MongoDBManager.class);
	}

	public DB getDB() {
		return mongoClient.getDB(dbName);
	}

	public BasicDBObject getDefaultIndicesOptions() {
		// default_language none turns off language-specific stemming and stop words when the index
		// is a text index.
		return new BasicDBObject("name", "regularIndex").append("default_language", "none");
	}

	public boolean collectionExists(String collectionName) {
		return getDB().collectionExists(collectionName);
	}


	public DBCollection getCollection(String collectionName){
		return getDB().getCollection(collectionName);
	}
	/**
	 * An existing collection is returned untouched, so indices given here only take effect when
	 * the collection is first created. On creation, existing indexes are dropped before the single
	 * index is built; an empty indices object skips both steps.
	 */
	public DBCollection getOrCreateCollection(String collectionName, BasicDBObject indices, BasicDBObject indicesOptions) {
		if (collectionExists(collectionName))
			return getCollection(collectionName);

		logger.info("Collecton with name : '" + collectionName + "' doesn't exists. creating it with inices: ->" + indices + " \n and indicesOptions: " + indicesOptions);
		final DBCollection collection = getDB().createCollection(collectionName, null);

		if (!indices.isEmpty()) {
			collection.dropIndexes();
			collection.createIndex(indices, indicesOptions);
		}
		return collection;
	}

	public DBCollection getOrCreateCollection(String collectionName, BasicDBObject indices) {
		final BasicDBObject indicesOptions = getDefaultIndicesOptions();
		return getOrCreateCollection(collectionName, indices, indicesOptions);
	}

	public void deleteCollection(String collectionName) {
		DBCollection collection = getCollection(collectionName);
		if (collection == null) {
			logger.debug("Collection with name '" + collectionName + "' doesn't exists");
			return;
		}
		collection.drop();
	}

	public ObjectNode convertToObjectNode(DBObject object) {
		final ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
		try {
			final ObjectNode node = (ObjectNode) mapper.readTree(object.toString());
			// The _id is removed, so the tree and anything deserialized from it carry no Mongo id;
			// a parse failure is logged and yields null.
			node.remove(MONGO_ID_KEY);
			return node;
		} catch (IOException e) {
			logger.warn(e);
			return null;
		}
	}

	public DBObject convertToDbObject(ObjectNode entity) {
		return (DBObject) JSON.parse(entity.toString());
	}

	public DBObject convertToDbObject(String entity) {
		return (DBObject) JSON.parse(entity);
	}

	/**
	 * pageNumber is 1-based, and values below 1 become 1; a pageSize of -1 returns all documents.
	 * Example: page 3 with size 10 skips 20 and takes 10.
	 */
	public <T> List<T> getList(String collectionName, BasicDBObject query, int pageNumber, int pageSize, Class<T> clazz) {
		DBCollection collection = getCollection(collectionName);

		DBCursor cursor = collection.find(query).sort(SORT_BY_MONGO_ID);
		if (pageNumber < 1)
			pageNumber = 1;
		if (pageSize != -1) {
			cursor.skip((pageNumber - 1) * pageSize).limit((pageSize));
		}

		List<T> result = new ArrayList<T>();

		while (cursor.hasNext()) {
			DBObject res = cursor.next();

			ObjectNode node = convertToObjectNode(res);
			try {
				result.add(JacksonUtils.deserilizeObject(node, clazz));
			} catch (JsonProcessingException e) {
				logger.info("A bad data found in db in collection '" + collectionName + "'. Error occured when converting data:'" + node + "' to class: " + clazz);
			}
		}
		return result;
	}

	public JsonNode executeQuery(String query) throws JsonProcessingException, IOException {
		DB db = getDB();
		// DB.eval runs the given JavaScript on the server, and its result is turned into a Jackson
		// tree via its JSON text.
		return ObjectMapperProvider.getObjectMapper().readTree(db.eval(query).toString());		
	}

	public void deleteAllData() {
		// Drops the whole database named by dbName, not one collection.
		getDB().dropDatabase();
	}

	public ObjectNode getDbStatus() {
		CommandResult serverStatusDBObject = getDB().command("serverStatus");
		return convertToObjectNode(serverStatusDBObject);
	}

}
