/*
 * Keeps a MongoDB collection of precomputed per-topic instance counts, so statistics need not be
 * aggregated on each request. recalculateTopicTreeStatisticCache drops the collection, then for
 * each entity type runs two aggregations over that type's instances and writes one TopicStatData
 * row per topic. getChachedDataForTopic reads those rows and sums them. The recalculation must run
 * before any read, otherwise the read throws.
 */
package ir.galnemex.commons.cm.aspect.topic.model.dao;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.topic.Aspect_Topic;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/***
 * this class caches the statistics of topic tree.the purpose of this cache is
 * to make the asking for statistics faster. use {@link #getChachedDataForTopic}
 * ,{@link #recalculateTopicTreeStatisticCache}
 */
public class TopicTreeStatisticsCacheDAO implements MongoIndexes {

	private static final String COLLECTION_NAME = "CM_topic_statistics_cache";

	@Autowired
	private MongoDBManager mongoDBManager;

	@Autowired
	private EntityTypeDAO entityTypeDAO;

	@Autowired
	private EntityInstanceDAO entityInstanceDAO;

	@Autowired
	private Aspect_Topic aspect_Topic;

	@Autowired
	private TopicDAO topicDAO;

	/**
	 * Every access, including the inserts made after deleteOldData drops the collection, goes
	 * through getOrCreateCollection with text indexes on topicUid and entityTypeKey.
	 */
	private DBCollection getCollection() {
		BasicDBObject indices = new BasicDBObject().append(TopicStatData.FIELD_NAME_TOPIC_UID, "text").append(
				TopicStatData.FIELD_NAME_ENTITY_TYPE_KEY, "text");
		DBCollection collection = mongoDBManager.getOrCreateCollection(COLLECTION_NAME, indices);
		return collection;
	}

	private void deleteOldData() {
		DBCollection collection = getCollection();
		collection.drop();
	}

	/***
	 * calculate and store statistics in all cache in acceptable time
	 */
	public void recalculateTopicTreeStatisticCache() {
		// Rows are rebuilt from scratch; a read between the drop and the inserts gets the
		// missing-cache exception.
		deleteOldData();

		for (EntityType entityType : entityTypeDAO.findAll()) {
			DBCollection collection = entityInstanceDAO.getCollection(entityType);

			// we add the time of calculation so that all the rows for
			// entityType, have a same timestamp.
			Long currentTime = new Date().getTime();

			Map<String, Integer> allCountMap = new HashMap<>();
			Map<String, Integer> notDeletedCountMap = new HashMap<>();

			AggregationOutput allCountOutput = collection.aggregate(getQueryForCount(true));
			convertResultToMap(allCountOutput, allCountMap);

			AggregationOutput notDeletedCountOutput = collection.aggregate(getQueryForCount(false));
			convertResultToMap(notDeletedCountOutput, notDeletedCountMap);

			// A row is written for every topic, with zero counts for topics the aggregation did
			// not return, so the collection holds entity types × topics rows; 3 types and 100
			// topics give 300.
			List<Topic> findAll = topicDAO.findAll();
			for (Topic topic : findAll) {
				String topicUid = topic.getExtuid();

				Integer allCount = allCountMap.get(topicUid);
				if (allCount == null)
					allCount = 0;
				Integer notDeletedCount = notDeletedCountMap.get(topicUid);
				if (notDeletedCount == null)
					notDeletedCount = 0;

				TopicStatData topicStatData = new TopicStatData(topicUid, entityType.getKey(), allCount,
						notDeletedCount, currentTime);
				persistCaceData(topicStatData);
			}

		}
	}

	/**
	 * Each aggregation result holds the topic value in _id and its count in num; the count is
	 * parsed from its string form into an int.
	 */
	private void convertResultToMap(AggregationOutput allCountOutput, Map<String, Integer> allCount) {
		for (DBObject result : allCountOutput.results()) {
			String topicUid = result.get("_id").toString();
			int count = Integer.parseInt(result.get("num").toString());
			allCount.put(topicUid, count);
		}
	}

	/**
	 * Builds the pipeline: an optional $match on _isDeleted false, then $unwind of the topic array
	 * property, $group by topic value with a count, and $sort by count descending. An instance
	 * tagged [t1, t2] and another tagged [t1] give t1 → 2 and t2 → 1. The sort order has no effect
	 * on convertResultToMap, which puts the results in a map.
	 */
	private List<DBObject> getQueryForCount(boolean includeDeleted) {
		List<DBObject> query = new ArrayList<DBObject>();
		String topicFieldName = "$" + aspect_Topic.getPropertyName();

		if (!includeDeleted) {
			query.add(new BasicDBObject("$match", new BasicDBObject("_isDeleted", false)));
		}
		query.add(new BasicDBObject("$unwind", topicFieldName));
		query.add(new BasicDBObject("$group", new BasicDBObject("_id", topicFieldName)
				.append("num", new BasicDBObject("$sum", 1))));
		query.add(new BasicDBObject("$sort", new BasicDBObject("num", -1)));

		return query;
	}

	private void persistCaceData(TopicStatData topicStatData) {
		// Serializes through Jackson to a JSON string before converting it to a DBObject, so the
		// stored field names follow the @JsonProperty names in TopicStatData.
		DBObject data = mongoDBManager.convertToDbObject(JacksonUtils.serializeObjectAsString(topicStatData));
		getCollection().insert(data);
	}

	/***
	 * returns the cached statistics in acceptable time, for given topicUid
	 */
	public TopicStatData getChachedDataForTopic(String topicUid) {
		BasicDBObject query = new BasicDBObject();
		// The query uses topicUid only. With several entity types there are several matching rows,
		// one per entity type, and their counts are summed.
		query.append(TopicStatData.FIELD_NAME_TOPIC_UID, topicUid);
		DBCursor cursor = getCollection().find(query);
		if (!cursor.hasNext()) {
			throw new IllegalStateException("The requested cache doesn't exists! call recalculte cache. topicUid: "
					+ topicUid);
		}
		// The first row read becomes the accumulator, so the returned entityTypeKey and
		// calculationDate are those of that row, while the counts cover all rows. Rows (5, 4) and
		// (2, 2) return allCount 7 and notDeletedCount 6.
		TopicStatData sum = null;
		// the same cursor: iterating a DBCursor with for-each runs the query again on a copy
		while (cursor.hasNext()) {
			DBObject data = cursor.next();
			try {
				TopicStatData row = JacksonUtils.deserilizeObject(mongoDBManager.convertToObjectNode(data), TopicStatData.class);
				if (sum == null) {
					sum = row;
				} else {
					sum.setAllCount(sum.getAllCount() + row.getAllCount());
					sum.setNotDeletedCount(sum.getNotDeletedCount() + row.getNotDeletedCount());
				}
			} catch (IOException e) {
				throw new IllegalStateException("The requested cache is not parsable. topicUid: " + topicUid
						+ "  , cachedData: " + data);
			}
		}
		return sum;
	}
}
