package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.aspect.history_kept.CmHistoryKeptContextInterface;
import ir.galnemex.commons.cm.aspect.topic.CmTopicContextInterface;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

import java.util.Collection;
import java.util.Collections;

/**
 * The program's policy on topics and history: every user may reach the whole topic tree (within
 * the secret levels the content-management part checks itself), and whoever may see an instance
 * may see its changes.
 */
public class CmAccessPolicy implements CmTopicContextInterface, CmHistoryKeptContextInterface {

	@Override
	public Collection<Topic> getRootOfAccessTopicsForCurrentUser() {
		return Collections.singletonList(TopicMgr.getInstance().getRoot());
	}

	@Override
	public Collection<Topic> getRootOfForbiddenTopicsForCurrentUser() {
		return Collections.emptyList();
	}

	@Override
	public boolean hasCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid) {
		return true;
	}

	@Override
	public void checkCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid) {
	}

}
