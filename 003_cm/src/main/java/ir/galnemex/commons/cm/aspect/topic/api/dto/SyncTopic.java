/*
 * Builds a sync group from a raw JSON object, keeping its id and name and, when a topic_list is
 * present, resolving each listed uid through the topic manager into an object holding name, extuid
 * and ancestor display strings. Uids that match no topic or match a deleted topic are dropped, so
 * topicMembers may be shorter than topic_list. The no-argument constructor and setters let Jackson
 * build or fill an instance directly. topicMembers is left out of the output while it is null.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;

import java.util.List;

public class SyncTopic {

	private static final String PROP_DISPLAYSTRING = "displayString";
	private String syncId;
	private String syncName;

	/**
	 * Stays null when the raw object had no topic_list, and is then omitted from JSON; it is an
	 * empty array when every listed uid was dropped.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private ArrayNode topicMembers;

	public String getName(){
		return syncName;
	}

	@SuppressWarnings("unused")
	public SyncTopic(ObjectNode SyncTopicRaw) {
		// The raw object must hold both sync_id and sync_name, since get returns null for a
		// missing key and asText is then called on it.
		syncId = SyncTopicRaw.get("sync_id").asText();
		syncName = SyncTopicRaw.get("sync_name").asText();

		if (SyncTopicRaw.has("topic_list") && SyncTopicRaw.get("topic_list") != null) {
			ArrayNode topicMembersUid = (ArrayNode) SyncTopicRaw.get("topic_list");

			ArrayNode topicMembersEnriched = new ArrayNode(JsonNodeFactory.instance);
			for (JsonNode topicUid : topicMembersUid) {
				Topic topic = TopicMgr.getInstance().getByExtuid(topicUid.asText());
				if (topic != null && !topic.isDeleted()) {
					ObjectNode topicObj = new ObjectNode(JsonNodeFactory.instance);
					List<String> ancestorsDisplayStrings = topic.getAncestorsDisplayStrings();
					ArrayNode ancestorsDisplayStringsArrayNode = new ArrayNode(JsonNodeFactory.instance);
					for(String string: ancestorsDisplayStrings){
						ancestorsDisplayStringsArrayNode.add(string);
					}
					String extuid = topic.getExtuid();
					String name = topic.getName();

					topicObj.put("name", name);
					topicObj.put("extuid", extuid);
					topicObj.set(PROP_DISPLAYSTRING, ancestorsDisplayStringsArrayNode);

					topicMembersEnriched.add(topicObj);
				}
			}
			topicMembers = topicMembersEnriched;
		}
	}

	public SyncTopic() {
	}

	@JsonProperty
	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	@JsonProperty
	public String getSyncName() {
		return syncName;
	}

	public void setSyncName(String syncName) {
		this.syncName = syncName;
	}

	@JsonProperty
	public ArrayNode getTopicMembers() {
		return topicMembers;
	}

	public void setTopicMembers(ArrayNode topicMembers) {
		this.topicMembers = topicMembers;
	}

}
