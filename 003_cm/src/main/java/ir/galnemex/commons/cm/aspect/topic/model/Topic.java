/*
 * Adds tree navigation to the topic record. Walking up through parent links builds the
 * root-to-self path. Walking down through children, filtered by deletion and by the current user's
 * secret level, gives depth and the visible subtree. Child lists are changed in place: null
 * entries are dropped, and on insert deleted children are kept after live ones.
 */
package ir.galnemex.commons.cm.aspect.topic.model;

import com.google.common.collect.Lists;

import ir.galnemex.commons.cm.aspect.topic.model.base.BaseTopic;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Topic extends BaseTopic {

	// Constants
	private static final long serialVersionUID = 1L;

	// Implementations
	public List<Topic> getAncestorsList() {
		// Collects self and then each parent up to the root before reversing, so for root R > A >
		// this the result is [R, A, this]; Guava's reverse gives a reversed view over the
		// collected list.
		List<Topic> result = new ArrayList<>();
		Topic t = this;
		while (null != t) {
			result.add(t);
			t = t.getParent();
		}
		return Lists.reverse(result);
	}

	public List<String> getAncestorsDisplayStrings() {
		List<String> result = new ArrayList<>();
		for (Topic ancestor : this.getAncestorsList()) {
			result.add(ancestor.getName());
		}
		return result;
	}

	public List<Topic> getVisibleCreatedChildren() {
		List<Topic> result = new ArrayList<>();
		List<Topic> children = this.getCreatedChildren();
		Integer currentUserSecretLevel;
		// The context bean is looked up on every call, so the recursive depth and subtree walks do
		// one lookup per visited node.
		CmContextInterface cmContextInterface = ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(CmContextInterface.class);
		currentUserSecretLevel = cmContextInterface.getCurrentUserSecretLevel();
		for (Topic child : children) {
			if (child.isDeleted())
				continue;
			// A child whose level is above the user's is hidden, e.g. level 3 against user level
			// 2.
			if (child.getSecretLevel() <= currentUserSecretLevel)
				result.add(child);
		}
		return result;
	}

	@Override
	public List<Topic> getChildren() {
		return super.getChildren();
	}

	@Override
	public List<Topic> getCreatedChildren() {
		List<Topic> createdChildren = super.getCreatedChildren();
		// Removes nulls from the stored list itself, not from a copy, because the base getter
		// returns the field.
		createdChildren.removeAll(Collections.singleton(null));
		return createdChildren;
	}

	public int getDepth() {
		int maxChildDepth = 0;
		for (Topic childTopic : this.getVisibleCreatedChildren()) {
			int childDepth = childTopic.getDepth();
			maxChildDepth = Math.max(childDepth, maxChildDepth);
		}
		// A leaf counts as 1, so a topic whose one visible child has no visible children gives 2.
		return maxChildDepth + 1;
	}

	public List<Topic> getSubTree() {
		List<Topic> result = new ArrayList<Topic>();
		for (Topic childTopic : this.getVisibleCreatedChildren()) {
			result.add(childTopic);
			result.addAll(childTopic.getSubTree());
		}
		return result;
	}

	@Override
	public void addToChildren(Topic topic) {
		ArrayList<Topic> deletedBrothers = new ArrayList<>();
		int parentChildSize = this.getCreatedChildren().size();
		// Walks backwards so removing index i does not shift the indices still to visit; e.g. [A,
		// B deleted, C, D deleted] plus E becomes [A, C, E, D, B].
		for (int i = parentChildSize - 1; i >= 0; i--) {
			if (this.getCreatedChildren().get(i).isDeleted()) {
				deletedBrothers.add(this.getCreatedChildren().get(i));
				this.getCreatedChildren().remove(i);
			}
		}
		this.getCreatedChildren().add(topic);
		for (Topic t : deletedBrothers) {
			this.getCreatedChildren().add(t);
		}

	}
}
