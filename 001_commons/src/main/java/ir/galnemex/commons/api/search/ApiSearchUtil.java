/*
 * Static helpers that read and validate fields of a JSON restriction object for the search API,
 * throwing InvalidSearchQueryDtoException when a required field is absent or has the wrong shape.
 * The text and array readers both call getRequiredFieldValue first, so a missing field fails with
 * the same message before any type check is made.
 */
package ir.galnemex.commons.api.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.StringUtils;

public class ApiSearchUtil {

	public static JsonNode getRequiredFieldValue(ObjectNode objectNode, String fieldName)
			throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = objectNode.get(fieldName);
		// ObjectNode.get returns null for an absent key, and the missing-node check also rejects a
		// MissingNode value.
		if (valueJsonNode == null || valueJsonNode.isMissingNode()) {
			throw new InvalidSearchQueryDtoException(
					"Required field '" + fieldName + "' is not provided in objectNode " + objectNode);
		}
		return valueJsonNode;
	}

	public static String getRequiredFieldTextValue(ObjectNode objectNode, String fieldName)
			throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = getRequiredFieldValue(objectNode, fieldName);
		if (!valueJsonNode.isTextual()) {
			throw new InvalidSearchQueryDtoException(
					"Field '" + fieldName + "' does not have a textual value in objectNode " + objectNode);
		}
		String fieldValue = valueJsonNode.asText();
		// A value that is textual but empty passes the check above, so it is rejected here as if
		// it were absent.
		if (StringUtils.isEmpty(fieldValue)) {
			throw new InvalidSearchQueryDtoException(
					"Required field '" + fieldName + "' is empty in objectNode " + objectNode);
		}
		return fieldValue;
	}

	public static Collection<JsonNode> getRequiredFieldCollectionValue(
			ObjectNode objectNode,
			String fieldName)
			throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = getRequiredFieldValue(objectNode, fieldName);
		if (!valueJsonNode.isArray()) {
			throw new InvalidSearchQueryDtoException(
					"Field '" + fieldName + "' does not have an array value in objectNode " + objectNode);
		}
		Collection<JsonNode> collection = new ArrayList<>();
		// Copies the array elements in order into a new list, so callers get a plain Collection
		// rather than the ArrayNode itself.
		CollectionUtils.addAll(collection, valueJsonNode);
		return collection;
	}

	public static SimpleCustomRestriction createSimpleCustomRestriction(ObjectNode objectNode) {
		SimpleCustomRestriction simpleCustomRestriction = new SimpleCustomRestriction();
		// Every field becomes a name and text pair through asText, including the type field;
		// object or array values are converted with asText as well.
		for (Map.Entry<String, JsonNode> entry : CollectionsUtil.createIterable(objectNode.fields())) {
			simpleCustomRestriction.addToFieldValues(entry.getKey(), entry.getValue().asText());
		}
		return simpleCustomRestriction;
	}

}
