/*
 * Represents one topic as a JSON tree node: extuid, name, ancestor display strings, secret level,
 * visible child count and 1-based position in its parent. The Topic constructor copies these from
 * the model, leaving children empty and stats null; toString recurses through children to print
 * the whole subtree.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class TopicTreeDTO {

	@JsonSerialize
	public Integer stats;

	@JsonSerialize
	public int indexInParent;

	@JsonSerialize
	public String _uid;

	@JsonSerialize
	public String name;

	@JsonSerialize
	public int noOfChild;

	@JsonSerialize
	public List<String> displayString;

	@JsonSerialize
	public ArrayList<TopicTreeDTO> children;

	@JsonSerialize
	public boolean isDeleted;

	@JsonSerialize
	public double secretLevel;

	public TopicTreeDTO() {
		children = new ArrayList<TopicTreeDTO>();
	}

	public TopicTreeDTO(Topic topic) {
		this.secretLevel = topic.getSecretLevel();
		this.children = new ArrayList<TopicTreeDTO>();
		this.name = topic.getName();
		this._uid = topic.getExtuid();
		// TODO: get displayString from a cached Map.
		this.displayString = topic.getAncestorsDisplayStrings();
		this.noOfChild = topic.getVisibleCreatedChildren().size();
		this.stats = null;
		// A root keeps indexInParent at 0; otherwise indexOf over the parent's created children
		// plus one makes the first child 1, and a topic not found there also gives 0.
		if(topic.getParent() != null)
			this.indexInParent = topic.getParent().getCreatedChildren().indexOf(topic) + 1;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id :" + _uid + " \n\r\t");
		builder.append("name :" + name + " \n\r\t");
		builder.append("noOfChild :" + noOfChild + " \n\r\t");
		builder.append("isDeleted :" + isDeleted + " \n\r\t");
		builder.append("secretLevel :" + secretLevel + " \n\r\t");

		builder.append("children: ");

		for (TopicTreeDTO child : children) {
			builder.append("[   ");
			builder.append(child.toString());
			builder.append("   ]");
		}
		builder.append(" \n\r\t");

		return builder.toString();
	}

}
