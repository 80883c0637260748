package ir.galnemex.commons.event_logging.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.HashMap;

public class DBObjectUtils {
	/**
	 * Converts between Jackson trees and MongoDB documents. Each one-argument method uses the
	 * shared mapper from ObjectMapperProvider and delegates to its two-argument overload.
	 */
	public static DBObject convertToDBObject(JsonNode node) throws JsonProcessingException, IOException {
		return convertToDBObject(ObjectMapperProvider.getObjectMapper(), node);
	}

	public static DBObject convertToDBObject(ObjectMapper objectMapper, JsonNode node)
			throws JsonProcessingException, IOException {
		// The node must be a JSON object to map into a HashMap. Nested objects and arrays come
		// back as Jackson's default maps and lists, and they are copied unchanged into the
		// document.
		HashMap<String, Object> keyValuePairs = objectMapper.treeToValue(node, HashMap.class);

		BasicDBObject dbObject = new BasicDBObject();

		dbObject.putAll(keyValuePairs);

		return dbObject;

	}

	public static JsonNode convertToJsonNode(DBObject object) throws JsonProcessingException, IOException {
		return convertToJsonNode(ObjectMapperProvider.getObjectMapper(), object);
	}

	public static JsonNode convertToJsonNode(ObjectMapper objectMapper, DBObject object)
			throws JsonProcessingException, IOException {
		// The conversion goes through text: it relies on the document's toString producing JSON,
		// which is then parsed into a new tree.
		JsonNode node = objectMapper.readTree(object.toString());
		return node;

	}
}
