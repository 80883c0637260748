/*
 * Implements the "topicable" aspect, which stores a list of topic uid strings on each entity
 * instance and ties them to the topic tree managed by TopicMgr. On add it guarantees at least one
 * topic by falling back to the lost topic. On edit it keeps topics the current user cannot access,
 * even if the new data drops them. For reading and indexing it enriches a topic uid into its uid,
 * ancestor names and ancestor uids, hides topics the current user may not see, and supplies a
 * matching nested search mapping and document.
 */
package ir.galnemex.commons.cm.aspect.topic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.topic.core.TopicAuthorizer;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.hibernate.LazyInitializationException;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Topic extends AbstractAspect implements MongoIndexes {
	public static final String NAME = "topicable";
	public static final String PROPERTY_NAME = "@topicable";

	public static final String ENRICHED_PROPERTY_DISPLAY_STRING = "_displayString";

	public static final String ENRICHED_PROPERTY_ANCESTORS_UID = "ancestors_uid";

	private static final transient Logger logger = Logger.getLogger(Aspect_Topic.class);

	/**
	 * Decides whether a topic is accessible to the current user; used both when editing and when
	 * enriching.
	 */
	@Autowired
	private TopicAuthorizer topicAuthorizer;

	/**
	 * Supplies the current username; a null username makes enrichment skip the access check.
	 */
	@Autowired
	private CmContextInterface<?> cmContext;

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected boolean isSearchable() {
		return true;
	}

	/**
	 * Reads the aspect's property as a list of strings; malformed JSON is logged with the instance
	 * and rethrown as an unchecked exception.
	 */
	public List<String> getTopicsOf(EntityInstance entityInstance) {
		try {
			return entityInstance.getList(getPropertyName(), String.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid topic aspect data. EntityInstance: " + entityInstance);
			throw new RuntimeException(e);
		}
	}

	public void setTopicsFor(EntityInstance entityInstance, List<String> topicUidList) {
		entityInstance.set(getPropertyName(), topicUidList);
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fieldName = propertyInfo.getName();
		if (propertyInfo.isMultiple()) {
			// A multiple property becomes a collection field whose elements are string fields on
			// the "<name>._uid" path, so searches match on topic uids; a single property is one
			// string field on that same path.
			return new FieldInfo_Collection(fieldName, fieldName, fieldName + "." + "_uid",
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_String(fieldName, fieldName, fieldName + "." + "_uid", propertyInfo.getType(), null, true, false));
		}
		return new FieldInfo_String(fieldName, fieldName, fieldName + "." + "_uid", propertyInfo.getType(),
				MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);

	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		List<String> topicUidList = getTopicsOf(entityInstance);

		// A null or empty topic list is replaced with a single-element list holding the lost
		// topic's extuid, so no instance is stored without a topic.
		if (CollectionUtils.isEmpty(topicUidList)) {
			String lostTopicUid = TopicMgr.getInstance().getOrCreateLostTopic().getExtuid();
			topicUidList = Collections.singletonList(lostTopicUid);
		}

		setTopicsFor(entityInstance, topicUidList);
	}

	/**
	 * This method is called when and EntityInstance Edition gain by USER It is
	 * checked if one of the entity Topic-List equals User Topic or One of it's
	 * Parent,topic is not reserved for him/her If not edited entity Topic-List
	 * is added by forbidden topic-List
	 **/
	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		// Despite its name, this list first holds the topics stored on the old instance.
		List<String> newTopicUidList = getTopicsOf(oldEntityInstance);

		if (!CollectionUtils.isEmpty(newTopicUidList)) {
			List<String> newEntityTopicsUid = getTopicsOf(newEntityInstance);
			if (newEntityTopicsUid == null) {
				newTopicUidList = new ArrayList<>();
			} else {
				// A copy is taken so the additions below do not modify the list read from the new
				// instance.
				newTopicUidList = new ArrayList<String>(newEntityTopicsUid);
			}

			// Each old topic that still exists but is inaccessible to the current user is
			// appended, so an edit cannot remove topics outside the user's reach. Old topics the
			// user can access stay only if the new data lists them.
			for (String topicUid : getTopicsOf(oldEntityInstance)) {
				Topic topic = TopicMgr.getInstance().getByExtuid(topicUid);
				if (topic != null && (!topicAuthorizer.isAccessible(topic))) {
					newTopicUidList.add(topic.getExtuid());
				}
			}

			setTopicsFor(newEntityInstance, newTopicUidList);
		} else {
			// When the old instance had no topics, the new instance is left as submitted.
			logger.warn("An object was found without topic!" + oldEntityInstance);
		}
	}

	@Override
	public void addIndicesIfNeeded(BasicDBObject indices) {
		// Adds an ascending index on the aspect's property.
		indices.append(getPropertyName(), 1);
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {
		// Each single property value is one topic uid stored as text.
		String topicUid = singlePropertyInstance.getData().asText();
		Topic topic = TopicMgr.getInstance().getByExtuid(topicUid);

		if (topic == null) {
			return null;
		}
		ObjectNode node = new ObjectNode(JsonNodeFactory.instance);

		// Access is checked only when a current username exists.
		if (cmContext.getCurrentUserUsername() != null && (topic == null || !topicAuthorizer.isAccessible(topic))) {
			return null;
		}

		node.put("_uid", topicUid);

		ArrayNode ancestorsNameList = JacksonUtils.createEmptyArrayNode();
		ArrayNode ancestorsUidList = JacksonUtils.createEmptyArrayNode();
		// Ancestor names and extuids are written in the same order into two parallel arrays, so
		// position i in one matches position i in the other.
		List<Topic> ancestorsList = topic.getAncestorsList();
		for (Topic ancestor : ancestorsList) {
			ancestorsNameList.add(ancestor.getName());
			ancestorsUidList.add(ancestor.getExtuid());
		}

		node.set(ENRICHED_PROPERTY_DISPLAY_STRING, ancestorsNameList);
		node.set(ENRICHED_PROPERTY_ANCESTORS_UID, ancestorsUidList);

		return node;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		// Only textual values, the topic uid strings, pass validation; numbers, objects or arrays
		// produce an error entry.
		if (singlePropertyInstance.getData().isTextual()) {
			return null;
		}
		return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.topicField.invalid", new Object[] {}),
				singlePropertyInstance);
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		// The three sub-fields are stored unanalyzed so uids and names are matched as whole
		// values; the keys match those written by getSearchDocumentDefinition.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> propertiesMap = new HashMap<String, Object>();
		Map<String, Object> topicNameMap = new HashMap<String, Object>();
		Map<String, Object> uidMap = new HashMap<String, Object>();

		topicNameMap.put("type", "string");
		topicNameMap.put("index", "not_analyzed");

		uidMap.put("type", "string");
		uidMap.put("index", "not_analyzed");

		propertiesMap.put(ENRICHED_PROPERTY_DISPLAY_STRING, topicNameMap);
		propertiesMap.put(ENRICHED_PROPERTY_ANCESTORS_UID, uidMap);
		propertiesMap.put("_uid", uidMap);

		// A nested type with include_in_parent also copies the sub-fields into the parent document
		// for plain queries.
		map.put("type", "nested");
		map.put("include_in_parent", true);

		map.put("properties", propertiesMap);
		return map;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		if (singlePropertyInstance == null) {
			return null;
		}

		JsonNode enrichedData;
		try {
			// getEnrichedData returns null for an unknown topic and, when a current user exists,
			// for an inaccessible one; both lead to a null document below.
			enrichedData = getEnrichedData(singlePropertyInstance, true, 0);
		} catch (LazyInitializationException e) {
			logger.info("===============================================================================");
			logger.error("error in enriching Topics (so topics are empty) of single propertyInstance: " + singlePropertyInstance, e);
			logger.info("===============================================================================");
			return null;
		}
		// unknown or inaccessible topic
		if (enrichedData == null) {
			return null;
		}

		// The JSON arrays are converted to plain string lists for the search document.
		ArrayList<String> displayStringArrayList = new ArrayList<>();
		Iterator<JsonNode> displayStringJsonList = enrichedData.get(Aspect_Topic.ENRICHED_PROPERTY_DISPLAY_STRING).elements();
		while (displayStringJsonList.hasNext()) {
			displayStringArrayList.add(displayStringJsonList.next().asText());
		}

		ArrayList<String> uidArrayList = new ArrayList<>();
		Iterator<JsonNode> uidJsonList = enrichedData.get(Aspect_Topic.ENRICHED_PROPERTY_ANCESTORS_UID).elements();
		while (uidJsonList.hasNext()) {
			uidArrayList.add(uidJsonList.next().asText());
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ENRICHED_PROPERTY_DISPLAY_STRING, displayStringArrayList);
		map.put(ENRICHED_PROPERTY_ANCESTORS_UID, uidArrayList);
		map.put("_uid", enrichedData.get("_uid").asText());

		return map;
	}

	@Override
	public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		return super.createDefaultPropertyDiff(oldEntityInstance, newEntityInstance);
	}

	@Override
	protected boolean isRequired() {
		// Marks the property as required; the Boolean is unboxed to true.
		return Boolean.TRUE;
	}

}
