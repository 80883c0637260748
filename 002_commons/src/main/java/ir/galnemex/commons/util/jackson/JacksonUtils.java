package ir.galnemex.commons.util.jackson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Static helpers over the shared mapper of {@link ObjectMapperProvider}.
 */
public class JacksonUtils {

	private JacksonUtils() {
	}

	private static ObjectMapper getMapper() {
		return ObjectMapperProvider.getObjectMapper();
	}

	/**
	 * Null, JSON null and a missing node all count as null.
	 */
	public static boolean isNull(JsonNode node) {
		return node == null || node.isNull() || node.isMissingNode();
	}

	public static boolean isNotNull(JsonNode node) {
		return !isNull(node);
	}

	public static boolean isNullOrEmpty(ObjectNode node) {
		return isNull(node) || node.size() == 0;
	}

	public static ObjectNode createEmptyObjectNode() {
		return getMapper().createObjectNode();
	}

	public static ArrayNode createEmptyArrayNode() {
		return getMapper().createArrayNode();
	}

	public static <T> T deserilizeObject(JsonNode node, Class<T> clazz) throws JsonProcessingException {
		return getMapper().treeToValue(node, clazz);
	}

	/**
	 * A null node gives an empty list; any other node must be an array.
	 */
	public static <T> List<T> convertToList(JsonNode node, Class<T> clazz) throws JsonProcessingException {
		List<T> list = new ArrayList<T>();
		if (isNull(node))
			return list;
		if (!node.isArray())
			throw new IllegalArgumentException("Not a JSON array: " + node);
		for (JsonNode element : node)
			list.add(deserilizeObject(element, clazz));
		return list;
	}

	public static JsonNode serializeObjectAsJsonNode(Object object) {
		return getMapper().valueToTree(object);
	}

	public static String serializeObjectAsString(Object object) {
		try {
			return getMapper().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException("Could not serialize " + object, e);
		}
	}

	public static String getJsonFromObject(Object object) {
		return serializeObjectAsString(object);
	}

	public static JsonNode convertStringToJsonNode(String json) throws IOException {
		return getMapper().readTree(json);
	}

	public static String convertObjectNodeToString(ObjectNode node) {
		return node.toString();
	}

	/**
	 * Copies every field of source into target; where both hold an object under the same name,
	 * the two objects are merged the same way.
	 */
	public static void merge(ObjectNode source, ObjectNode target) {
		if (isNull(source))
			return;
		for (Iterator<Map.Entry<String, JsonNode>> it = source.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			JsonNode targetValue = target.get(field.getKey());
			if (field.getValue().isObject() && targetValue != null && targetValue.isObject())
				merge((ObjectNode) field.getValue(), (ObjectNode) targetValue);
			else
				target.set(field.getKey(), field.getValue());
		}
	}

	/**
	 * Moves the value of a property to a new name, when the property holds a non-null value.
	 */
	public static void renamePropertyNotNull(ObjectNode node, String from, String to) {
		JsonNode value = node.get(from);
		if (isNotNull(value)) {
			node.remove(from);
			node.set(to, value);
		}
	}

}
