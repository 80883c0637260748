/*
 * Stores EnumType records as JSON documents in the MongoDB collection CM_enum_type, one document
 * per type, found by its key field. Objects go to Mongo by serializing with JacksonUtils and
 * passing the JSON to MongoDBManager. They come back by parsing the document's string form with a
 * forgiving ObjectMapper. Every operation gets the collection through getOrCreateCollection first,
 * so none depends on it already existing.
 */
package ir.galnemex.commons.cm.model.enum_type.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EnumTypeDAO {
	public static final String COLLECTION = "CM_enum_type";

	public static final String FILED_NAME_KEY = "key";

	@Autowired
	private MongoDBManager mongoDbManager;

	public static EnumTypeDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EnumTypeDAO.class);
	}

	private DBCollection getOrCreateCollection() {
		return mongoDbManager.getOrCreateCollection(COLLECTION, new BasicDBObject());
	}

	private DBObject convertToDbObject(EnumType enumType) {
		String enumTypeJson = JacksonUtils.getJsonFromObject(enumType);
		return mongoDbManager.convertToDbObject(enumTypeJson);
	}

	/**
	 * Returns null when the document's JSON cannot be parsed, so callers such as list can receive
	 * null elements.
	 */
	private EnumType convertToEnumType(DBObject enumTypeDbObject) {
		String enumTypeString = enumTypeDbObject.toString();
		try {
			return ObjectMapperProvider.getForgivingObjectMapper().readValue(enumTypeString, EnumType.class);
		} catch (IOException e) {
			// TODO Handle JSON Exceptions
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns all types sorted ascending by key; an empty collection yields an empty list.
	 */
	public List<EnumType> list() {
		DBCollection col = getOrCreateCollection();
		DBObject defaultOrder = new BasicDBObject(FILED_NAME_KEY, 1);
		DBCursor cursor = col.find().sort(defaultOrder);
		List<EnumType> result = new ArrayList<EnumType>();
		while (cursor.hasNext()) {
			DBObject res = cursor.next();
			result.add(convertToEnumType(res));
		}
		return result;
	}

	public EnumType getByKey(String enumKey) {
		BasicDBObject query = new BasicDBObject(FILED_NAME_KEY, enumKey);
		DBObject enumTypeDbObject = getOrCreateCollection().findOne(query);
		if (enumTypeDbObject == null)
			return null;
		return convertToEnumType(enumTypeDbObject);
	}

	public void save(EnumType enumType) {
		DBObject enumTypeDbObject = convertToDbObject(enumType);
		// insert does no key check; EnumTypeMgr.add looks the key up first to keep keys unique.
		getOrCreateCollection().insert(enumTypeDbObject);
	}

	public void update(EnumType enumType) {
		DBObject enumTypeDbObject = convertToDbObject(enumType);
		BasicDBObject query = new BasicDBObject(FILED_NAME_KEY, enumType.getKey());
		// Replaces the whole document whose key equals enumType's key; if no document matches,
		// nothing is written.
		getOrCreateCollection().update(query, enumTypeDbObject);
	}

	public void delete(String enumKey) {
		DBObject query = new BasicDBObject(FILED_NAME_KEY, enumKey);
		getOrCreateCollection().remove(query);
	}

	public List<EnumMember> search(String enumTypeKey, String queryString) throws JsonProcessingException, IOException {
		return aggregateForTextSearching(enumTypeKey, queryString);

	}

	private List<EnumMember> aggregateForTextSearching(String enumTypeKey, String queryString) {
		List<EnumMember> result = new ArrayList<EnumMember>();
		DBCollection coll = getOrCreateCollection();
		// The first $match keeps this type's document only if some member label matches, $unwind
		// then emits one document per member with members holding a single object, and the second
		// $match drops members whose label does not match; the pattern is queryString followed by
		// .*, unanchored, so query ab matches labels cab and abc.
		Iterable<DBObject> output = coll.aggregate(Arrays.<DBObject>asList(
				new BasicDBObject("$match", new BasicDBObject(FILED_NAME_KEY, enumTypeKey).append("members.label",
						new BasicDBObject("$regex", queryString + ".*"))),
				new BasicDBObject("$unwind", "$members"),
				new BasicDBObject("$match", new BasicDBObject(FILED_NAME_KEY, enumTypeKey).append("members.label",
						new BasicDBObject("$regex", queryString + ".*")))))
				.results();
		int i = 0;
		for (DBObject doc : output) {
			// Stops after ten documents: i counts every document read, including ones that fail to
			// deserialize, so with 15 matching members only the first 10 are read.
			if (i > 9)
				break;
			ObjectNode da = MongoDBManager.getInstance().convertToObjectNode(doc);
			// After $unwind, members is one member object rather than an array, so it maps
			// straight to EnumMember.
			JsonNode enumMembers = da.get("members");
			EnumMember enumMember;
			try {
				enumMember = JacksonUtils.deserilizeObject(enumMembers, EnumMember.class);
				result.add(enumMember);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
			i++;
		}
		return result;
	}
}
