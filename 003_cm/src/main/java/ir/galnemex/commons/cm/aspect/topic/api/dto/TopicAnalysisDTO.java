/*
 * Carries one analysis row, an entity key with its name and a count, as public fields Jackson
 * writes out.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class TopicAnalysisDTO {
	@JsonSerialize
	public String entityKey;
	@JsonSerialize
	public String name;
	@JsonSerialize
	public long count;

	public TopicAnalysisDTO(String entityKey, String name, long count) {
		super();
		this.entityKey = entityKey;
		this.name = name;
		this.count = count;
	}
}
