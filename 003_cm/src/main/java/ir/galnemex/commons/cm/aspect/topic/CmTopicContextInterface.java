/*
 * Supplies the current user's root topics, split into those they may access and those forbidden to
 * them.
 */
package ir.galnemex.commons.cm.aspect.topic;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;

import java.util.Collection;

public interface CmTopicContextInterface {

	Collection<Topic> getRootOfAccessTopicsForCurrentUser();

	Collection<Topic> getRootOfForbiddenTopicsForCurrentUser();
}
