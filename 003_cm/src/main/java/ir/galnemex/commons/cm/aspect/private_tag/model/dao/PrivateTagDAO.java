/*
 * Stores each container's private tags as one document in the CM_PrivateTag collection, holding
 * container_uid and a privateTagList array of {_uid, text} entries. A container document must
 * exist before tags can be added, because save pushes without upsert;
 * checkAndCreatePrivateTagDocument creates it. Single-tag lookups project the one matching array
 * element and convert it into a SinglePrivateTagContainer, while listing and search go through
 * PrivateTagPagedList. Deletes cascade to entity instances through
 * EntityInstanceDAO_PrivateTagRelated.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;

import ir.galnemex.commons.cm.aspect.private_tag.model.PrivateTagContainer;
import ir.galnemex.commons.cm.aspect.private_tag.model.SinglePrivateTagContainer;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class PrivateTagDAO implements MongoIndexes {

    public static final String COLLECTION_NAME = "CM_PrivateTag";

    @Autowired
    private MongoDBManager mongoDBManager;

    @Autowired
    private EntityInstanceDAO_PrivateTagRelated entityInstanceDAO_PrivateTagRelated;

    /**
     * Every operation here goes through this method, so the ascending index on container_uid is
     * requested each time the collection is fetched.
     */
    public DBCollection getOrCreateCollection() {
	BasicDBObject indices = new BasicDBObject().append(PrivateTagContainer.PROPERTY_CONTAINER_UID, 1);
	return mongoDBManager.getOrCreateCollection(COLLECTION_NAME, indices);
    }

    /**
     * Inserts only when no document with this uid is found, so a second call in sequence for the
     * same container adds nothing.
     */
    public void checkAndCreatePrivateTagDocument(String container_uid) {
	DBCollection collection = getOrCreateCollection();
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	DBCursor find = collection.find(findQuery);
	if (!find.hasNext()) {
	    PrivateTagContainer privateTag = new PrivateTagContainer();
	    privateTag.setContainerUid(container_uid);
	    collection.insert(convert(privateTag));
	}
    }

    /**
     * The object's tag list is appended as it is; a new container carries an empty list.
     */
    public BasicDBObject convert(PrivateTagContainer privateTagContainer) {
	BasicDBObject result = new BasicDBObject()
	        .append(PrivateTagContainer.PROPERTY_CONTAINER_UID, privateTagContainer.getContainerUid())
	        .append(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, privateTagContainer.getPrivateTagList());
	return result;
    }

    /**
     * Stored tag entries use the field _uid, and the queries below match on it. Entity instances
     * refer to a tag through tagData._uid.
     */
    public BasicDBObject convert(TagData tagData) {
	BasicDBObject result = new BasicDBObject()
	        .append("_uid", tagData.getUid())
	        .append("text", tagData.getText());
	return result;
    }

    /**
     * Expects a document shaped by an $elemMatch projection: privateTagList is either absent, when
     * no tag matched, giving null, or an array holding just the matched tag, whose first element
     * is read. A null document, which findOne returns when no container matches, also yields null.
     */
    public SinglePrivateTagContainer convertToSinglePrivateTagContainer(BasicDBObject privateTagBySingleTagData) {
	if (privateTagBySingleTagData == null)
	    return null;
	SinglePrivateTagContainer singlePrivateTagContainer = new SinglePrivateTagContainer();
	TagData tagData = new TagData();
	ObjectNode convertToObjectNode = mongoDBManager.convertToObjectNode(privateTagBySingleTagData);
	if(!convertToObjectNode.has(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST)) return null;
	JsonNode data = convertToObjectNode.get(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST);
	if (data.isArray())
	    data = data.get(0);
	tagData.setText(data.get("text").asText());
	tagData.setUid(data.get("_uid").asText());
	singlePrivateTagContainer.setTagData(tagData);
	String container_uid = convertToObjectNode.get(PrivateTagContainer.PROPERTY_CONTAINER_UID).asText();
	singlePrivateTagContainer.setContainerUid(container_uid);
	return singlePrivateTagContainer;
    }
 
    public PrivateTagPagedList getList(String container_uid) {
	return new PrivateTagPagedList(this, null, container_uid);
    }

    public PrivateTagPagedList search(String query, String container_uid) {
	return new PrivateTagPagedList(this, query, container_uid);
    }

    /**
     * The projection keeps container_uid and only the first tag whose _uid matches; if the
     * container exists but has no such tag, the array field is left out and the result is null.
     */
    public SinglePrivateTagContainer getByUid(String container_uid, String privateTag_uid) throws JsonProcessingException {
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	BasicDBObject tag_uidCriteria = new BasicDBObject("_uid", privateTag_uid);
	BasicDBObject criteria = new BasicDBObject(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST,
	        new BasicDBObject("$elemMatch", tag_uidCriteria)).append(PrivateTagContainer.PROPERTY_CONTAINER_UID, 1);
	BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(findQuery, criteria);
	return convertToSinglePrivateTagContainer(data);
    }

    /**
     * The container's tag whose text is exactly the given text (tags are unique by their text).
     */
    public SinglePrivateTagContainer getByText(String container_uid, String text) throws JsonProcessingException {
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	BasicDBObject tag_textCriteria = new BasicDBObject("text", text);
	// Same projection as getByUid, but matching on exact, case-sensitive text instead of uid.
	BasicDBObject criteria = new BasicDBObject(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, new BasicDBObject(
	        "$elemMatch", tag_textCriteria)).append(PrivateTagContainer.PROPERTY_CONTAINER_UID, 1);
	BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(findQuery, criteria);
	return convertToSinglePrivateTagContainer(data);
    }
    
    /**
     * Case-insensitive substring match, returning only the first matching tag, over any document whose
     * container_uid is not empty; findOne decides which document is used. For example, "ab" matches "xABy".
     */
    public SinglePrivateTagContainer getByText(String text) throws JsonProcessingException {
   	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, new BasicDBObject("$ne", ""));
   	// String.valueOf turns a null text into the literal word null, and quoting makes regex
   	// characters literal, so "a.b" only matches a real dot.
   	BasicDBObject regexCriteria = new BasicDBObject("$regex", "(.*)" + Pattern.quote(String.valueOf(text)) + "(.*)").append("$options", "i");
   	BasicDBObject tag_textCriteria = new BasicDBObject("text", regexCriteria);
   	BasicDBObject criteria = new BasicDBObject(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, new BasicDBObject(
   	        "$elemMatch", tag_textCriteria)).append(PrivateTagContainer.PROPERTY_CONTAINER_UID, 1);
   	BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(findQuery, criteria);
   	return convertToSinglePrivateTagContainer(data);
       }


    /**
     * Appends the tag with $push to every document with this container uid; with no upsert nothing
     * is stored when the container document is missing, yet the returned pair is built from the
     * arguments either way. The same uid can be pushed more than once.
     */
    public SinglePrivateTagContainer save(String container_uid, TagData tagData) {
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	BasicDBObject tagDataModification = convert(tagData);
	BasicDBObject container_privateTagListModification = new BasicDBObject(
	        PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, tagDataModification);
	BasicDBObject updateQuery = new BasicDBObject();
	updateQuery.append("$push", container_privateTagListModification);
	getOrCreateCollection().updateMulti(findQuery, updateQuery);
	return new SinglePrivateTagContainer(container_uid, tagData);
    }

    /**
     * The query must match the tag uid so the positional $ operator knows which array element to
     * set; only the first matching element in each document gets the new text, and with multi set
     * to true every container document with this uid is updated.
     */
    public SinglePrivateTagContainer update(String container_uid, TagData tagData) {
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	BasicDBObject tag_uidCriteria = new BasicDBObject("_uid", tagData.getUid());
	findQuery.append(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, new BasicDBObject("$elemMatch", tag_uidCriteria));
	BasicDBObject tag_textModification = new BasicDBObject(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST
	        + ".$." + "text", tagData.getText());
	BasicDBObject updateQuery = new BasicDBObject("$set", tag_textModification);
	getOrCreateCollection().update(findQuery, updateQuery, false, true);
	return new SinglePrivateTagContainer(container_uid, tagData);
    }

    /**
     * $pull removes every entry with this _uid from the first matching container document, then
     * the same uid is pulled from all entity instances.
     */
    public void deleteByUid(String container_uid, String privateTag_uid) {
	BasicDBObject findQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	BasicDBObject tag_uidCriteria = new BasicDBObject("_uid", privateTag_uid);
	BasicDBObject container_privateTagListCriteria = new BasicDBObject(
	        PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST, tag_uidCriteria);
	BasicDBObject updateQuery = new BasicDBObject("$pull", container_privateTagListCriteria);
	getOrCreateCollection().update(findQuery, updateQuery);
	entityInstanceDAO_PrivateTagRelated.deletePrivateTagFromAllEntities(privateTag_uid);
    }
    
    /**
     * Removes all documents for the container, then pulls every entity instance entry that carries
     * this container uid.
     */
    public void deleteAll(String container_uid){
	BasicDBObject removeQuery = new BasicDBObject(PrivateTagContainer.PROPERTY_CONTAINER_UID, container_uid);
	getOrCreateCollection().remove(removeQuery);
	entityInstanceDAO_PrivateTagRelated.deleteAllPrivateTagFromAllEntities(container_uid);
    } 

}
