/*
 * Stores groups of topics in the MongoDB collection sync_topic and keeps those groups in step with
 * the relational topic tree. Each group is a document with a name, a generated sync_id and a
 * topic_list of member references. add and edit first call alreadyUsedOrNot to reject members that
 * another group already lists, then check that the name is unique, and only then write.
 * changeAfterMembersEdited and changeAfterMembersDelited spread a child rename or soft delete to
 * every member of the group that holds the given topic, and syncAllTopic copies missing children
 * between every pair of members.
 */
package ir.galnemex.commons.cm.aspect.topic.model.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.topic.api.dto.SyncTopic;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.WriteTransactional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.BadRequestException;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncTopicDAO  {

	public static final String SYNC_TOPIC_COLLECTION_NAME = "sync_topic";
	public static final String SYNC_TOPIC_NAME_FIELD = "sync_name";
	public static final String SYNC_TOPIC_ID_FIELD = "sync_id";
	public static final String SYNC_TOPIC_MEMEBERS_FIELD = "topic_list";

	@Autowired
	private UidGenerator uidGenerator;

	/**
	 * Looks up the Spring-managed bean so that the autowired uidGenerator is set; an instance made
	 * with new would leave it null.
	 */
	public static SyncTopicDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(SyncTopicDAO.class);
	}

	/**
	 * Returns the new sync_id. The member check runs before the name check, so input that fails
	 * both is reported as a member conflict.
	 */
	public String add(SyncTopic syncTopicInput) {
		String generatedUid = uidGenerator.generateUid();
		DBCollection collection = getCollection(); // check that this name is unique...
		DBObject searchQuery = new BasicDBObject();
		// Passing the freshly generated uid as the excluded id makes the $ne filter cover all
		// stored groups, unless that uid is already stored.
		Boolean alreadyUsedOrNot = alreadyUsedOrNot(generatedUid, syncTopicInput.getTopicMembers());
		if (alreadyUsedOrNot) {
			throw new BadRequestException("some of this topics alreday used");
		}
		// searchQuery is filled only here, as an exact-name lookup; any stored document with the
		// same name rejects the input.
		searchQuery.put(SYNC_TOPIC_NAME_FIELD, syncTopicInput.getName());
		DBCursor findResult = collection.find(searchQuery);
		if (findResult.hasNext()) {
			throw new BadRequestException("name is duplicated");
		}
		ObjectNode syncTopicObjNode = new ObjectMapper().createObjectNode();
		syncTopicObjNode.put(SYNC_TOPIC_NAME_FIELD, syncTopicInput.getName());
		syncTopicObjNode.put(SYNC_TOPIC_ID_FIELD, generatedUid);
		// With null members the document is stored without a topic_list field.
		if (syncTopicInput.getTopicMembers() != null)
			syncTopicObjNode.set(SYNC_TOPIC_MEMEBERS_FIELD, syncTopicInput.getTopicMembers());
		DBObject syncTopicDbObj = MongoDBManager.getInstance().convertToDbObject(syncTopicObjNode);
		collection.insert(syncTopicDbObj);
		return generatedUid;
	}

	/**
	 * Applies the same checks as add, but excludes syncId itself, so a group may keep its own
	 * members and its own name.
	 */
	public void edit(SyncTopic syncTopicEdited, String syncId) {
		Boolean alreadyUsedOrNot = alreadyUsedOrNot(syncId, syncTopicEdited.getTopicMembers());
		if (alreadyUsedOrNot) {
			throw new BadRequestException("some of this topics alreday used");
		}
		// checkNameExistance ignores the document with syncId, so keeping the current name passes.
		boolean isNameExist = checkNameExistance(syncId, syncTopicEdited.getName());
		if (isNameExist) {
			throw new BadRequestException("new name is duplicate...");
		}
		DBCollection collection = getCollection();
		DBObject searchQuery = new BasicDBObject();
		searchQuery.put(SYNC_TOPIC_ID_FIELD, syncId);
		DBCursor findResult = collection.find(searchQuery);
		if (findResult.hasNext()) {
			ObjectNode syncTopicObjNode = new ObjectMapper().createObjectNode();
			syncTopicObjNode.put(SYNC_TOPIC_NAME_FIELD, syncTopicEdited.getName());
			syncTopicObjNode.put(SYNC_TOPIC_ID_FIELD, syncId);
			syncTopicObjNode.set(SYNC_TOPIC_MEMEBERS_FIELD, syncTopicEdited.getTopicMembers());
			DBObject syncTopicDbObj = MongoDBManager.getInstance().convertToDbObject(syncTopicObjNode);
			// An update with a plain, non-operator object replaces the first matching document as
			// a whole, so only the three fields written here remain.
			collection.update(searchQuery, syncTopicDbObj);
		} else {
			// Reached when no document has this syncId; by then the member and name checks above
			// have already run.
			throw new BadRequestException("uid is invalid");
		}
	}

	/**
	 * True when a group with a different sync_id already uses this name.
	 */
	private boolean checkNameExistance(String syncId, String name) {
		DBObject searchQuery = new BasicDBObject();
		searchQuery.put(SYNC_TOPIC_NAME_FIELD, name);
		searchQuery.put(SYNC_TOPIC_ID_FIELD, new BasicDBObject("$ne", syncId));
		DBCursor findResult = getCollection().find(searchQuery);
		if (findResult.hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * pageNum is 1-based: pageNum 3 with pageSize 10 skips 20 documents and returns at most 10. A
	 * zero in either argument returns the whole collection, which syncAllTopic relies on.
	 */
	public List<SyncTopic> getList(int pageNum, int pageSize) {
		List<SyncTopic> syncTopicList = new ArrayList<SyncTopic>();
		DBCursor syncListCursor = getCollection().find();
		if (pageNum != 0 && pageSize != 0) {
			syncListCursor.skip((pageNum - 1) * pageSize).limit(pageSize);
		}
		while (syncListCursor.hasNext()) {
			DBObject item = syncListCursor.next();
			ObjectNode syncTopicObjNode = MongoDBManager.getInstance().convertToObjectNode(item);
			SyncTopic syncTopic = new SyncTopic(syncTopicObjNode);
			syncTopicList.add(syncTopic);
		}
		return syncTopicList;
	}

	/**
	 * Returns the first document with syncId, or throws BadRequestException when none exists.
	 */
	public SyncTopic get(String syncId) {
		DBCollection collection = getCollection();
		DBObject searchQuery = new BasicDBObject();
		searchQuery.put(SYNC_TOPIC_ID_FIELD, syncId);
		DBCursor findResult = collection.find(searchQuery);
		if (findResult.hasNext()) {
			ObjectNode syncTopicObjNode = MongoDBManager.getInstance().convertToObjectNode(findResult.next());
			return new SyncTopic(syncTopicObjNode);
		} else {
			throw new BadRequestException("uid is invalid");
		}
	}

	/**
	 * Matches groups whose topic_list contains the topic's extuid and returns the first one, or
	 * null when the topic belongs to no group.
	 */
	public SyncTopic getByTopic(Topic topic) {
		DBObject searchQuery = new BasicDBObject();
		searchQuery.put(SYNC_TOPIC_MEMEBERS_FIELD, topic.getExtuid());
		DBCursor syncTopicList = getCollection().find(searchQuery);
		if (syncTopicList.hasNext()) {
			ObjectNode syncTopicDbObj = MongoDBManager.getInstance().convertToObjectNode(syncTopicList.next());
			SyncTopic syncTopic = new SyncTopic(syncTopicDbObj);
			return syncTopic;
		}
		return null;
	}

	/**
	 * Under every member of the group that contains topicUid, renames each direct child called
	 * oldName to newName and saves it. The given topic is itself a member, so its own children are
	 * included. Nothing happens when the topic is in no group.
	 */
	public void changeAfterMembersEdited(String topicUid, String oldName, String newName) {
		Topic topic = TopicDAO.getInstance().getByExtuid(topicUid);
		SyncTopic byTopic = getInstance().getByTopic(topic);
		if (byTopic != null) {
			ArrayNode topicMembers = byTopic.getTopicMembers();
			for (JsonNode mem : topicMembers) {
				String topic_uid = mem.get("extuid").asText();
				Topic byExtuid = TopicDAO.getInstance().getByExtuid(topic_uid);
				List<Topic> children = byExtuid.getChildren();
				for (Topic topic_child : children) {
					if (topic_child.getName().equals(oldName)) {
						topic_child.setName(newName);
						TopicDAO.getInstance().update(topic_child);
					}
				}
			}
		}
	}

	/**
	 * Same walk as changeAfterMembersEdited, but each child called name is flagged deleted and
	 * saved rather than removed.
	 */
	public void changeAfterMembersDelited(String topicUid, String name) {
		Topic topic = TopicDAO.getInstance().getByExtuid(topicUid);
		SyncTopic byTopic = getInstance().getByTopic(topic);
		if (byTopic != null) {
			ArrayNode topicMembers = byTopic.getTopicMembers();
			for (JsonNode mem : topicMembers) {
				String topic_uid = mem.get("extuid").asText();
				Topic byExtuid = TopicDAO.getInstance().getByExtuid(topic_uid);
				List<Topic> children = byExtuid.getChildren();
				for (Topic topic_child : children) {
					if (topic_child.getName().equals(name)) {
						topic_child.setDeleted(Boolean.TRUE);
						TopicDAO.getInstance().update(topic_child);
					}
				}
			}
		}
	}

	/**
	 * Removes every document with this sync_id; an unknown id removes nothing and does not throw.
	 */
	public void delete(String syncId) {
		DBCollection collection = getCollection();
		DBObject deleteQuery = new BasicDBObject();
		deleteQuery.put(SYNC_TOPIC_ID_FIELD, syncId);
		collection.remove(deleteQuery);
	}

	/**
	 * Appends the topic's extuid to topic_list, after confirming that the group exists and that no
	 * other group already lists the topic.
	 */
	public void addTopicToSyncTopic(String syncId, Topic topic) {
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.append(SYNC_TOPIC_ID_FIELD, syncId);
		DBCursor syncTopicDbObj = getCollection().find(searchQuery);
		if (!syncTopicDbObj.hasNext()) {
			throw new BadRequestException("uid is invalid");
		}
		ArrayNode topicUid = new ArrayNode(JsonNodeFactory.instance);
		topicUid.add(topic.getExtuid());
		Boolean alreadyUsedOrNot = alreadyUsedOrNot(syncId, topicUid);
		if (alreadyUsedOrNot) {
			throw new BadRequestException("this topic already used");
		}
		getCollection().update(searchQuery,
				new BasicDBObject("$push", new BasicDBObject(SYNC_TOPIC_MEMEBERS_FIELD, topic.getExtuid())));
	}

	/**
	 * The query object doubles as the $pull argument, so every occurrence of TopicId is removed
	 * from topic_list of the first group that contains it.
	 */
	public void deleteTopicFromSyncTopic(String TopicId) {
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.append(SYNC_TOPIC_MEMEBERS_FIELD, TopicId);
		getCollection().update(searchQuery, new BasicDBObject("$pull", searchQuery));
	}

	/**
	 * Returns true when any group other than the excluded id lists at least one of the members,
	 * compared as text through $in.
	 */
	private static Boolean alreadyUsedOrNot(String syncTopicContainsthisTopicId, ArrayNode members) {
		BasicDBObject searchQuery = new BasicDBObject();
		searchQuery.put(SYNC_TOPIC_ID_FIELD, new BasicDBObject("$ne", syncTopicContainsthisTopicId));
		if (members != null) {
			ArrayList<String> membersList = new ArrayList<>();
			for (Iterator<JsonNode> elements = members.elements(); elements.hasNext();)
				membersList.add(elements.next().asText());
			searchQuery.put(SYNC_TOPIC_MEMEBERS_FIELD, new BasicDBObject("$in", membersList));
		}
		DBCursor results = getCollection().find(searchQuery);
		if (results.hasNext()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@WriteTransactional
	public void syncAllTopic() throws Exception {
		// Walks every ordered pair of distinct members, so a group of n members gives n × (n − 1)
		// passes. With members A and B, the children of B are copied under A, then the children of
		// A under B.
		List<SyncTopic> syncTopicsList = getList(0, 0);
		for (SyncTopic syncTopic : syncTopicsList) {
			ArrayNode topicMembers = syncTopic.getTopicMembers();
			int numOfTopic = topicMembers.size();
			for (int i = 0; i < numOfTopic; i++) {
				String sourceTopicId = topicMembers.get(i).get("extuid").asText();
				for (int j = 0; j < numOfTopic; j++) {
					String destTopicId = topicMembers.get(j).get("extuid").asText();
					if (!sourceTopicId.equals(destTopicId)) {
						List<Topic> childsOfDestTopic = TopicMgr.getInstance().getChildrenByExtuid(destTopicId, Boolean.FALSE);
						for (Topic topic : childsOfDestTopic) {
							Topic sourceTopic = TopicMgr.getInstance().getByExtuid(sourceTopicId);
							// A destination child whose extuid or name matches an existing child
							// of the source is not copied.
							if (!isChildOrNot(sourceTopic, topic)) {
								Topic copied = copy(topic);
								copied.setParent(sourceTopic);
								sourceTopic.addToChildren(copied);
								TopicMgr.getInstance().add(copied);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a new topic through TopicMgr, copies the fields that copyInfo handles, then gives it
	 * the original's id.
	 */
	private Topic copy(Topic topic) {
		Topic copied = TopicMgr.getInstance().createNew();
		TopicMgr.getInstance().copyInfo(topic, copied);
		copied.setId(topic.getId());
		return copied;
	}

	/**
	 * Matches on extuid, null-tolerant through Objects.equals, or on name; the name check calls
	 * getName on each existing child.
	 */
	private Boolean isChildOrNot(Topic topic, Topic childTopic) {
		List<Topic> children = topic.getChildren();
		boolean result = Boolean.FALSE;
		for (Topic child : children) {
			if (Objects.equals(child.getExtuid(), childTopic.getExtuid()) || child.getName().equals(childTopic.getName())) {
				result = Boolean.TRUE;
				break;
			}
		}
		return result;
	}

	/**
	 * Static so that the static alreadyUsedOrNot can also reach the collection.
	 */
	private static DBCollection getCollection() {
		return MongoDBManager.getInstance().getCollection(SyncTopicDAO.SYNC_TOPIC_COLLECTION_NAME);
	}
}
