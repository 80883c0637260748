/*
 * Serves a container's private tags as a paged list, computed freshly from the tag collection on
 * each getItems call. A non-blank query string switches to a prefix search over the container's
 * tags; otherwise the whole tag array is read and sliced in memory. The total size is set only as
 * a side effect of getItems, so getTotalSize reports 0 until items have been fetched and
 * afterwards reflects the most recent fetch.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.private_tag.model.PrivateTagContainer;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PrivateTagPagedList implements PagedList<TagData> {
    private static final long serialVersionUID = 1L;

    private PrivateTagDAO privateTagDAO;

    private String queryString = null;

    private String container_uid = null;

    private int totalCount = 0;

    /**
     * Package-private, so instances come from PrivateTagDAO.getList and search; a null query
     * string selects plain listing.
     */
    PrivateTagPagedList(PrivateTagDAO privateTagDAO, String queryString, String container_uid) {
	this.privateTagDAO = privateTagDAO;
	this.queryString = queryString;
	this.container_uid = container_uid;
    }

    private List<TagData> aggregate(long startItemIndex, int pageSize) throws JsonProcessingException, IOException {
	if (StringUtils.isNotBlank(queryString))
	    return aggregateForTextSearching();
	else
	    return aggregateForGettingList(startItemIndex, pageSize);
    }

    @Override
    public List<TagData> getItems(long startItemIndex, int pageSize) {
	// Stays null when aggregate throws one of the caught exceptions, so callers can receive null
	// rather than an empty list.
	List<TagData> result = null;
	try {
	    result = aggregate(startItemIndex, pageSize);
	} catch (JsonProcessingException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	return result;
    }

    @Override
    public long getTotalSize() {
	return totalCount;
    }

    @Override
    public PagedList<TagData> clone() {
	return null;
    }

    private List<TagData> aggregateForTextSearching() {
	List<TagData> result = new ArrayList<TagData>();
	DBCollection coll = privateTagDAO.getOrCreateCollection();
	// prefix match on the tag text, with the query taken literally
	String textRegex = "^" + Pattern.quote(queryString) + ".*";
	// The first $match selects the container document if any tag matches, $unwind turns each array
	// entry into its own document, and the second $match keeps only the matching entries; the
	// regex has no options, so matching is case-sensitive.
	Iterable<DBObject> output = coll.aggregate(Arrays.asList(new DBObject[] { new BasicDBObject("$match", new BasicDBObject(
	        "container_uid", container_uid).append("privateTagList.text", new BasicDBObject("$regex",
	        textRegex))), new BasicDBObject("$unwind", "$privateTagList"), new BasicDBObject("$match",
	        new BasicDBObject("container_uid", container_uid).append("privateTagList.text", new BasicDBObject(
	                "$regex", textRegex))) })).results();
	// search results are capped at 10 items; the total counts every match
	totalCount = 0;
	for (DBObject doc : output) {
	    // Post-increment means the eleventh result sees 10, which exceeds 9, so it is counted but
	    // not converted.
	    if (totalCount++ > 9)
		continue;
	    ObjectNode docObjectNode = MongoDBManager.getInstance().convertToObjectNode(doc);
	    // After $unwind this field holds a single tag object rather than an array, so it
	    // deserializes straight into TagData.
	    JsonNode privateTagList = docObjectNode.get(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST);
	    try {
		TagData tagData = JacksonUtils.deserilizeObject(privateTagList, TagData.class);
		result.add(tagData);
	    } catch (JsonProcessingException e) {
		e.printStackTrace();
	    }
	}
	return result;
    }

    private List<TagData> aggregateForGettingList(long startItemIndex, int pageSize) {
	List<TagData> result = new ArrayList<TagData>();
	DBCollection coll = privateTagDAO.getOrCreateCollection();
	Iterable<DBObject> output = coll.aggregate(Arrays.asList(new DBObject[] { new BasicDBObject("$match", new BasicDBObject(
	        "container_uid", container_uid)) })).results();
	for (DBObject doc : output) {
	    ObjectNode docObjectNode = MongoDBManager.getInstance().convertToObjectNode(doc);
	    JsonNode privateTagList = docObjectNode.get(PrivateTagContainer.PROPERTY_PRIVATE_TAG_LIST);
	    try {
		// Each matched document replaces the result with its own converted array, so the list
		// reflects the last document returned.
		result = JacksonUtils.convertToList(privateTagList, TagData.class);
	    } catch (JsonProcessingException e) {
		e.printStackTrace();
	    }
	}
	totalCount = result.size();
	// With 25 tags, start 20 and page size 10, 25 > 30 fails and 20 lies inside the list, so items
	// 20 to 24 come back; with 5 tags and start 0 no branch applies and the whole list is
	// returned; with no tags, start 0 reaches the last branch and an empty list is returned.
	if (result.size() > startItemIndex + pageSize) {
	    result = result.subList((int) startItemIndex, (int) (pageSize + startItemIndex));
	} else if (startItemIndex > 0 && startItemIndex < result.size()) {
	    result = result.subList((int) startItemIndex, result.size());
	} else if (startItemIndex >= result.size()) {
	    result = new ArrayList<TagData>();
	}
	return result;
    }
}
