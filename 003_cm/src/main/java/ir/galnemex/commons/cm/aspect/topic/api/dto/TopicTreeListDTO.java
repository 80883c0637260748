/*
 * Builds topic trees rooted at the manager's root for JSON output. For each requested topic it
 * gathers the extuids on the path from that topic up to the root, then expands from the root,
 * listing every visible child of each node but descending only into nodes on that path. The topic
 * is thus shown in context with its ancestors' siblings. addTopicAndParent instead builds a single
 * chain from the root down to the topic, with no siblings.
 */
package ir.galnemex.commons.cm.aspect.topic.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TopicTreeListDTO {

	@JsonSerialize
	public long totalSize;

	@JsonSerialize
	public ArrayList<TopicTreeDTO> items;

	public TopicTreeListDTO(long size) {
		this.totalSize = size;
		this.items = new ArrayList<TopicTreeDTO>();
	}

	public TopicTreeListDTO(Set<Topic> topics) {
		this.items = new ArrayList<TopicTreeDTO>();
		if (topics == null || topics.size() == 0) {
			this.totalSize = 0;
			return;
		}
		this.totalSize = topics.size();
		for (Topic topic : topics) {
			items.add(returnResponse(topic.getExtuid(), TopicMgr.getInstance().getRoot()));
		}

	}

	public void addTopicTreeList(Topic topic) {
		items.add(returnResponse(topic.getExtuid(), TopicMgr.getInstance().getRoot()));
	}

	/**
	 * Used for a null uid: returns the root with only its direct visible children, one level deep.
	 */
	private TopicTreeDTO getRootNode(Topic root) {
		TopicTreeDTO result = new TopicTreeDTO();
		result = getResultOf(root);
		// children of root
		for (Topic child : root.getVisibleCreatedChildren()) {
			result.children.add(getResultOf(child));
		}
		return result;
	}

	/**
	 * Flat node copy with an empty children list; indexInParent and secretLevel keep their
	 * defaults.
	 */
	private TopicTreeDTO getResultOf(Topic topic) {
		TopicTreeDTO node = new TopicTreeDTO();
		node._uid = topic.getExtuid();
		node.name = topic.getName();
		node.displayString = topic.getAncestorsDisplayStrings();
		node.noOfChild = topic.getVisibleCreatedChildren().size();
		return node;
	}

	private TopicTreeDTO getResponseTree(Set<String> visitedIdSet, Topic root) {
		TopicTreeDTO result = new TopicTreeDTO();
		result = getResultOf(root);
		BfsById(result, visitedIdSet, root);
		return result;
	}

	/**
	 * Recursive depth-first walk in which every visible child is added but only children whose
	 * extuid is in visitedIdSet are expanded. Example: the path root>A>B yields root's children,
	 * A's children and B's children, since B itself is in the set.
	 */
	private void BfsById(TopicTreeDTO parent, Set<String> visitedIdSet, Topic topic) {
		for (Topic child : topic.getVisibleCreatedChildren()) {
			TopicTreeDTO childObject = getResultOf(child);
			parent.children.add(childObject);
			if (visitedIdSet.contains(child.getExtuid()))
				BfsById(childObject, visitedIdSet, child);
		}
	}

	private Set<String> getVisitedIds(String uid) {
		Set<String> result = new HashSet<String>();

		Topic topic = TopicMgr.getInstance().getByExtuid(uid);
		// An unknown uid gives an empty set, so the tree lists only the root's children and
		// expands none.
		if (topic == null)
			return result;

		result.addAll(visitedIds(topic));
		return result;
	}

	private Set<String> visitedIds(Topic topic) {
		Set<String> result = new HashSet<String>();
		result.add(topic.getExtuid());
		while (topic.getParent() != null) {
			topic = topic.getParent();
			result.add(topic.getExtuid());
		}
		return result;
	}

	private TopicTreeDTO returnResponse(String uid, Topic root) {
		TopicTreeDTO response;
		if (uid == null) {
			response = getRootNode(root);
		} else {
			Set<String> visitedIdSet = getVisitedIds(uid);
			response = getResponseTree(visitedIdSet, root);
		}
		return response;

	}

	public void addTopicAndParent(Topic topic) {
		TopicTreeDTO dto = getAllParents(topic);
		items.add(dto);
	}

	/**
	 * Climbs parent links, making the current node the only child of a new node for the parent at
	 * each step, and returns the outermost node.
	 */
	private TopicTreeDTO getAllParents(Topic topic) {
		TopicTreeDTO result = getResultOf(topic);
		while (topic.getParent() != null) {
			topic = topic.getParent();
			TopicTreeDTO tmp = getResultOf(topic);
			tmp.children.add(result);
			result = tmp;
		}
		return result;
	}

}
