/*
 * Wraps topics as a flat page of TopicTreeDTO items with a total size. The long constructor sets
 * only the total and leaves items empty for callers to fill. The Set constructor converts each
 * topic and treats null like an empty set.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;

import java.util.ArrayList;
import java.util.Set;

public class TopicListDTO {

	@JsonSerialize
	public long totalSize;

	@JsonSerialize
	public ArrayList<TopicTreeDTO> items;

	public TopicListDTO(long size) {
		this.totalSize = size;
		this.items = new ArrayList<TopicTreeDTO>();
	}

	public TopicListDTO(Set<Topic> topics) {

		this.items = new ArrayList<TopicTreeDTO>();
		if (topics == null || topics.size() == 0) {
			this.totalSize = 0;
			return;
		}
		this.totalSize = topics.size();
		for (Topic topic : topics) {
			items.add(new TopicTreeDTO(topic));
		}

	}
}
