/*
 * Base for factories that turn one JSON object of a search request into an
 * AbstractIRSearchCriterion for a given EntityType. Static helpers read a required key and reject
 * an absent or null value with InvalidSearchQueryDtoException. They then check that the value is
 * text or an array, or hand it to a FieldInfo to parse. Instance helpers read the optional filter
 * and score keys, falling back to DEFAULT_SCORE and to the subclass's getDefaultIsFilter.
 * Subclasses call these helpers from create, so a malformed required key surfaces as the same
 * checked exception.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.AbstractIRSearchCriterion;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public abstract class IRSearchCriterionFactory implements SearchConstants {
    /**
     * JSON keys read by getIsFilter and getScore; both are optional on the incoming object.
     */
    public static final String RESTRICTION_EFFECT = "filter";
    public static final String RESTRICTION_SCORE = "score";
    public static final float DEFAULT_SCORE=1f;
    /**
     * Builds the criterion described by objectNode; the implementations in this document resolve
     * field names against entityType.
     */
    public abstract AbstractIRSearchCriterion create(ObjectNode objectNode,EntityType entityType) throws InvalidSearchQueryDtoException;

    public static String evaluateText(JsonNode jsonNode) throws InvalidSearchQueryDtoException {

        if (!jsonNode.isTextual()) {
            throw new InvalidSearchQueryDtoException("Invalid text jsonNode " + jsonNode);
        }
        return jsonNode.asText();
    }

    protected static String evaluateText(ObjectNode objectNode, String jsonFieldName) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = getRequiredFieldValue(objectNode, jsonFieldName);

        return SearchQueryConverter.evaluateText(valueJsonNode);
    }
    /**
     * A key that is absent, explicitly JSON null or a missing node counts as not provided, so
     * callers never receive a null result.
     */
    public static JsonNode getRequiredFieldValue(ObjectNode objectNode, String fieldName) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = objectNode.get(fieldName);
        if (valueJsonNode == null || valueJsonNode.isNull() || valueJsonNode.isMissingNode()) {
            throw new InvalidSearchQueryDtoException("Required field '" + fieldName + "' is not provided in objectNode " + objectNode);
        }
        return valueJsonNode;
    }
    public abstract Boolean getDefaultIsFilter();
    /**
     * An absent or JSON null filter key falls back to the subclass default. Otherwise Jackson's
     * asBoolean decides: true, nonzero numbers and the text true give true, while other text such
     * as yes gives false.
     */
    protected Boolean getIsFilter(ObjectNode objectNode) throws InvalidSearchQueryDtoException {
        JsonNode effect = objectNode.get(RESTRICTION_EFFECT);
        if(effect== null||effect.isNull()){
            return getDefaultIsFilter();
        }
        Boolean isFilter;
        if (effect.asBoolean()) {
            isFilter = true;
        } else if (!effect.asBoolean()) {
            isFilter = false;
        } else {
            throw new InvalidSearchQueryDtoException("Restriction has invalid effect type, objectNode: " + objectNode);
        }
        return isFilter;
    }
    /**
     * A missing or null score gives DEFAULT_SCORE 1. Any other node is read through its text form,
     * so 2.5 or the string "2.5" both yield 2.5f, while non-numeric text throws
     * NumberFormatException rather than the DTO exception.
     */
    protected float getScore(ObjectNode objectNode) throws InvalidSearchQueryDtoException {
        JsonNode score = objectNode.get(RESTRICTION_SCORE);
        if(score==null||score.isNull())
            return DEFAULT_SCORE;
        return Float.valueOf(score.asText());
    }
    /**
     * Requires an array under jsonFieldName, then lets fieldInfo parse the whole array node; its
     * result is cast to List.
     */
    protected static <T> Collection<T> evaluateCollection(ObjectNode objectNode, FieldInfo<? extends T> fieldInfo, String jsonFieldName) throws InvalidSearchQueryDtoException {
        JsonNode jsonNodeCollection = getRequiredFieldCollectionValue(objectNode, jsonFieldName);

        return (List<T>) fieldInfo.evaluate(jsonNodeCollection);
    }
    /**
     * Each array element must be a JSON string; the first non-text element aborts the whole call,
     * so an array like ["a", 3] fails.
     */
    protected static Collection<String> evaluateTextCollection(ObjectNode objectNode, String jsonFieldName) throws InvalidSearchQueryDtoException {
        JsonNode jsonNodeCollection = getRequiredFieldCollectionValue(objectNode, jsonFieldName);

        Collection<JsonNode> collection = new ArrayList<>();
        CollectionUtils.addAll(collection, jsonNodeCollection);

        Collection<String> valueCollection = new ArrayList<>();
        for (JsonNode jsonNode : collection) {
            String value = evaluateText(jsonNode);
            valueCollection.add(value);
        }

        return valueCollection;
    }
    public static JsonNode getRequiredFieldCollectionValue(ObjectNode objectNode, String fieldName) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = getRequiredFieldValue(objectNode, fieldName);

        if (!valueJsonNode.isArray()) {
            throw new InvalidSearchQueryDtoException("Field '" + fieldName + "' does not have an array value in objectNode " + objectNode);
        }

        return valueJsonNode;
    }
    protected static <T> T evaluate(ObjectNode objectNode, FieldInfo<T> fieldInfo, String jsonFieldName) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = getRequiredFieldValue(objectNode, jsonFieldName);

        return fieldInfo.evaluate(valueJsonNode);
    }
}
