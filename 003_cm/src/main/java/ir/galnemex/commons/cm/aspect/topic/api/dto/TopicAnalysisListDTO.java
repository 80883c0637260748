/*
 * Collects analysis rows in insertion order; add builds each TopicAnalysisDTO from its three
 * values and appends it to result.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;

public class TopicAnalysisListDTO {
	@JsonSerialize
	public ArrayList<TopicAnalysisDTO> result = new ArrayList<TopicAnalysisDTO>();

	public void add(String entityKey, String name, long count) {
		result.add(new TopicAnalysisDTO(entityKey, name, count));
	}

}
