/*
 * Holds one cached statistics row: for one topic and one entity type, how many instances carry the
 * topic in total and how many excluding deleted ones, plus when this was calculated. The JSON
 * names of topicUid and entityTypeKey come from the public constants, which queries on the cache
 * collection reuse.
 */
package ir.galnemex.commons.cm.aspect.topic.model.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TopicStatData {

	public static final String FIELD_NAME_TOPIC_UID = "topicUid";
	public static final String FIELD_NAME_ENTITY_TYPE_KEY = "entityTypeKey";

	private String topicUid;
	private String entityTypeKey;
	private int allCount;
	private int notDeletedCount;
	private Long calculationDate;

	@JsonProperty(FIELD_NAME_TOPIC_UID)
	public String getTopicUid() {
		return topicUid;
	}

	public void setTopicUid(String topicUid) {
		this.topicUid = topicUid;
	}

	@JsonProperty(FIELD_NAME_ENTITY_TYPE_KEY)
	public String getEntityTypeKey() {
		return entityTypeKey;
	}

	public void setEntityTypeKey(String entityTypeKey) {
		this.entityTypeKey = entityTypeKey;
	}

	@JsonProperty
	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	@JsonProperty
	public int getNotDeletedCount() {
		return notDeletedCount;
	}

	public void setNotDeletedCount(int notDeletedCount) {
		this.notDeletedCount = notDeletedCount;
	}

	@JsonProperty
	public long getCalculationDate() {
		return calculationDate;
	}

	public void setCalculationDate(Long calculationdate) {
		this.calculationDate = calculationdate;
	}

	public TopicStatData(String topicUid, String entityTypeKey, int allCount, int notDeletedCount,
			Long calculationDate) {
		super();
		this.topicUid = topicUid;
		this.entityTypeKey = entityTypeKey;
		this.allCount = allCount;
		this.notDeletedCount = notDeletedCount;
		this.calculationDate = calculationDate;
	}

	/**
	 * Jackson needs this constructor to rebuild rows read back from the cache.
	 */
	public TopicStatData() {
	}

}
