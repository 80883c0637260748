/*
 * Pairs a topic's extuid with its 1-based position among its parent's created children; a root, or
 * a topic absent from that list, gets 0.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;

public class TopicUidAndIndexInParent {
	@JsonSerialize
	public int indexInParent;
	
	@JsonSerialize
	public String _uid;
	
	public TopicUidAndIndexInParent(Topic topic){
		this._uid = topic.getExtuid();
		if(topic.getParent() != null)
			this.indexInParent = topic.getParent().getCreatedChildren().indexOf(topic) + 1;

	}
}
