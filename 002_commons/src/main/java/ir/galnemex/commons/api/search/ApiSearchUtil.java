/*
 * Static helpers that read required fields from a Jackson ObjectNode while parsing search queries.
 * A field that is absent, of the wrong JSON kind or an empty string raises
 * InvalidSearchQueryDtoException, and the message includes the whole node. The text and array
 * readers both call getRequiredFieldValue first, so they share the same absence check. The last
 * helper copies every field of a node into a SimpleCustomRestriction, keyed by field name.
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

	public static JsonNode getRequiredFieldValue(ObjectNode objectNode, String fieldName) throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = objectNode.get(fieldName);
		// A JSON null is a present NullNode, so it passes this check; only an absent key (get
		// returns null) or a MissingNode fails here.
		if (valueJsonNode == null || valueJsonNode.isMissingNode())
			throw new InvalidSearchQueryDtoException("Required field '" + fieldName + "' is not provided in objectNode " + objectNode);
		return valueJsonNode;
	}

	public static String getRequiredFieldTextValue(ObjectNode objectNode, String fieldName) throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = getRequiredFieldValue(objectNode, fieldName);
		if (!valueJsonNode.isTextual())
			throw new InvalidSearchQueryDtoException("Field '" + fieldName + "' does not have a textual value in objectNode " + objectNode);
		String fieldValue = valueJsonNode.asText();
		// Example: {"field": ""} is textual but fails here, while {"field": 5} has already failed
		// the isTextual check above.
		if (StringUtils.isEmpty(fieldValue))
			throw new InvalidSearchQueryDtoException("Required field '" + fieldName + "' is empty in objectNode " + objectNode);
		return fieldValue;
	}

	public static Collection<JsonNode> getRequiredFieldCollectionValue(ObjectNode objectNode, String fieldName) throws InvalidSearchQueryDtoException {
		JsonNode valueJsonNode = getRequiredFieldValue(objectNode, fieldName);
		if (!valueJsonNode.isArray())
			throw new InvalidSearchQueryDtoException("Field '" + fieldName + "' does not have an array value in objectNode " + objectNode);
		Collection<JsonNode> collection = new ArrayList<>();
		// Copies the array elements into a new list in array order, so the caller gets a
		// collection separate from the node.
		CollectionUtils.addAll(collection, valueJsonNode);
		return collection;
	}

	public static SimpleCustomRestriction createSimpleCustomRestriction(ObjectNode objectNode) {
		SimpleCustomRestriction simpleCustomRestriction = new SimpleCustomRestriction();
		for (Map.Entry<String, JsonNode> entry: CollectionsUtil.createIterable(objectNode.fields())) {
			// asText renders non-text values as text, e.g. the number 5 becomes "5", while object
			// or array values become an empty string.
			simpleCustomRestriction.addToFieldValues(entry.getKey(), entry.getValue().asText());
		}
		return simpleCustomRestriction;
	}
}
