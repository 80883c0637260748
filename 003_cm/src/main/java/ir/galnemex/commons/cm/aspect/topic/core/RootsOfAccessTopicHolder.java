/*
 * Supplies the current user's forbidden and accessible root topics from the injected topic
 * context, passing them through SimpleJava.wrapNotNull. getRootOfAccess drops every access root
 * that is itself forbidden or lies under a forbidden root, which isForbidden finds by climbing
 * parent links.
 */
package ir.galnemex.commons.cm.aspect.topic.core;

import ir.galnemex.commons.cm.aspect.topic.CmTopicContextInterface;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.util.SimpleJava;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class RootsOfAccessTopicHolder {

	@Autowired
	private CmTopicContextInterface cmTopicContext;

	public Collection<Topic> getRootOfForbidden() {
		Collection<Topic> rootOfForbidden = cmTopicContext.getRootOfForbiddenTopicsForCurrentUser();
		return SimpleJava.wrapNotNull(rootOfForbidden);
	}

	private boolean isForbidden(Topic topic) {
		Topic temp = topic;
		while (temp != null) {
			// The forbidden roots are fetched again at each ancestor, so one check makes one
			// context call per level.
			if (getRootOfForbidden().contains(temp))
				return true;
			temp = temp.getParent();
		}
		return false;
	}

	public Collection<Topic> getRootOfAccess() {
		Collection<Topic> rootOfAccess = new ArrayList<Topic>(cmTopicContext.getRootOfAccessTopicsForCurrentUser());
		Collection<Topic> forbiddenRootOfAccessTopics = new ArrayList<Topic>();
		for (Topic topic : SimpleJava.wrapNotNull(rootOfAccess)) {
			if (isForbidden(topic))
				forbiddenRootOfAccessTopics.add(topic);
		}
		rootOfAccess.removeAll(forbiddenRootOfAccessTopics);
		return rootOfAccess;
	}
}
