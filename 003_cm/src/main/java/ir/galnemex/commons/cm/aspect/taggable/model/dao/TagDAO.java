/*
 * Persists tags as documents with "_uid" and "text" fields in the CM_tag Mongo collection,
 * converting between TagData and BasicDBObject in both directions. Every query first obtains the
 * collection through getOrCreateCollection, which also passes text indices on both fields to
 * MongoDBManager. Listing and substring search are delegated to TagPagedList. Deletion removes the
 * tag document and then pulls the tag out of the entity instances of every taggable type.
 */
package ir.galnemex.commons.cm.aspect.taggable.model.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class TagDAO implements MongoIndexes {
	public static final String COLLECTION_NAME = "CM_tag";

	@Autowired
	private MongoDBManager mongoDBManager;

	@Autowired
	private EntityInstanceDAO_TagRelated entityInstanceDAO_TagRelated;

	/**
	 * Called on every read and write; the index spec asks for text indices on both "_uid" and
	 * "text".
	 */
	public DBCollection getOrCreateCollection() {
		BasicDBObject indices = new BasicDBObject().append("_uid", "text").append("text", "text");
		return mongoDBManager.getOrCreateCollection(COLLECTION_NAME, indices);
	}

	public BasicDBObject convert(TagData tagData) {
		BasicDBObject result = new BasicDBObject().append("_uid", tagData.getUid())
				.append("text", tagData.getText());
		return result;
	}

	/**
	 * A null document, which is what findOne gives when nothing matches, maps to null; this is how
	 * the lookup methods report a missing tag.
	 */
	public TagData convert(BasicDBObject tagDataDBObject) {
		if (tagDataDBObject == null) {
			return null;
		}
		TagData tagData = new TagData();
		tagData.setUid(tagDataDBObject.getString("_uid"));
		tagData.setText(tagDataDBObject.getString("text"));

		return tagData;
	}

	public PagedList<TagData> getList() {
		return new TagPagedList(this, null);
	}

	public PagedList<TagData> search(String query) {
		return new TagPagedList(this, query);
	}

	public TagData getByUid(String uid) {
		DBObject query = new BasicDBObject("_uid", uid);
		BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(query);
		return convert(data);
	}

	public TagData searchByText(String text) {
		DBObject query = new BasicDBObject();
		// Case-insensitive substring match. Pattern.quote escapes regex characters in the input,
		// so "red" matches "Dark Red" and "a.b" matches only a literal dot. A null text becomes
		// the string "null", and only the first matching document is returned.
		query.put("text", new BasicDBObject("$regex", "(.*)" + Pattern.quote(String.valueOf(text)) + "(.*)").append("$options", "i"));
		BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(query);
		return convert(data);
	}

	public TagData exactSearchByText(String text) {
		DBObject query = new BasicDBObject();
		// Exact, case-sensitive equality on the text field; getByText builds the same query.
		query.put("text", text);
		BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(query);
		return convert(data);
	}

	/**
	 * @param text
	 * @return {@code null} if not found
	 */
	public TagData getByText(String text) {
		DBObject query = new BasicDBObject("text", text);
		BasicDBObject data = (BasicDBObject) getOrCreateCollection().findOne(query);
		return convert(data);
	}

	public TagData save(TagData tagData) {
		BasicDBObject basicDBObject = convert(tagData);
		// The converted object carries no _id, so the driver's save inserts a new document.
		getOrCreateCollection().save(basicDBObject);
		return tagData;

	}

	public TagData update(TagData tagData) {
		BasicDBObject basicDBObject = convert(tagData);
		DBObject query = new BasicDBObject("_uid", tagData.getUid());

		// Replaces the whole first document whose _uid matches with the converted fields; the
		// returned TagData is the argument itself.
		getOrCreateCollection().update(query, basicDBObject);
		return tagData;
	}

	public void delete(String uid) {
		DBObject query = new BasicDBObject("_uid", uid);
		// The tag document is removed first, then its references are pulled from entity instances
		// of every type with the taggable aspect.
		getOrCreateCollection().remove(query);
		entityInstanceDAO_TagRelated.deleteTagFromAllEntities(uid);
	}

}
