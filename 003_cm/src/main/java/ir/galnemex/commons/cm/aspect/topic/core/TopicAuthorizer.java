/*
 * Decides whether the current user may read, edit or delete an entity based on the topics attached
 * to it. A topic is accessible when the user's secret level is at least the topic's and either the
 * topic lies at or under an access root, or some descendant reached through non-forbidden visible
 * children is an access root. An entity passes if any of its topics is accessible, and read
 * requests with the list extent pass regardless. Edit and delete use the full extent.
 */
package ir.galnemex.commons.cm.aspect.topic.core;

import ir.galnemex.commons.cm.aspect.topic.Aspect_Topic;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerInterface;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;

import org.springframework.beans.factory.annotation.Autowired;

public class TopicAuthorizer implements AuthorizerInterface {

	@Autowired private CmContextInterface<?> cmContext;
	@Autowired private Aspect_Topic aspect_Topic;
	@Autowired private TopicMgr topicMgr;
	@Autowired private RootsOfAccessTopicHolder rootsOfAccessTopicHolder;

	@Override
	public IncomingEntityInterceptor getIncomingEntityManipulationInterceptor() {
		return null;
	}

	@Override
	public OutgoingEntityInterceptor getOutgoingEntityManipulationInterceptor() {
		return null;
	}

	/**
	 * هر توپیکی را با توجه به توپیک های رول اف اکسسی که کاربر به آنها دسترسی دارد چک میکند که آیا دسترسی به آن وجود دارد بر گذشته و فعلی بودن تغییری نمی کند
	 */

	public boolean isAccessible(Topic topic) {

		if (cmContext.getCurrentUserSecretLevel().intValue() < topic.getSecretLevel())
			return false;
		return isVisibleByBeingInSubtree(topic) || isVisibleByBeingAParent(topic);
	}

	public boolean isVisibleByBeingInSubtree(Topic topic) {

		// Climbing upward, the first topic that is forbidden or an access root decides, and
		// forbidden wins when a topic is both. Example: for root>F>A>T with F forbidden and A an
		// access root, T gives true because A is reached first.
		if (rootsOfAccessTopicHolder.getRootOfForbidden().contains(topic))
			return false;

		if (rootsOfAccessTopicHolder.getRootOfAccess().contains(topic))
			return true;

		if (topic.getParent() != null)
			return isVisibleByBeingInSubtree(topic.getParent());

		return false;

	}

	private boolean isVisibleByBeingAParent(Topic topic) {

		boolean result = false;

		// Forbidden children are skipped together with their subtrees, and the loop keeps scanning
		// after a match.
		for (Topic child : topic.getVisibleCreatedChildren()) {

			if (rootsOfAccessTopicHolder.getRootOfForbidden().contains(child))
				continue;

			if (rootsOfAccessTopicHolder.getRootOfAccess().contains(child) || isVisibleByBeingAParent(child)) {
				result |= true;
			}

		}

		return result;
	}

	private boolean hasCurrentUserAccessToEntity(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities) {
		for (String topicUid : aspect_Topic.getTopicsOf(entityInstance)) {
			Topic topic = topicMgr.getByExtuid(topicUid);
			// An attached uid with no stored topic aborts the check with an exception rather than
			// a denial.
			if (topic == null)
				throw new IllegalStateException("A topic uid was found in an entity which doesn't exists in db. topicUid:" + topicUid + ", entityInstance: " + entityInstance);
			if (isAccessible(topic))
				return true;
		}
		if ("list".equals(extent))
			return true;
		return false;
	}

	@Override
	public boolean hasCurrentUserAccessToReadEntity(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entityInstance, extent, hasAccessToDeletedEntities);
	}

	@Override
	public boolean hasCurrentUserAccessToEditEntity(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entityInstance, "full", hasAccessToDeletedEntities);
	}

	@Override
	public boolean hasCurrentUserAccessToDeleteEntity(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entityInstance, "full", hasAccessToDeletedEntities);
	}

}
