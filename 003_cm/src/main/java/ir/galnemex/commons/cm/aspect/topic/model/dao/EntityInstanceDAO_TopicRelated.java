/*
 * Counts and lists entity instances tagged with a topic by querying the entity DAO on the property
 * name the topic aspect supplies, matched against the topic's extuid. Counting can also descend
 * through the topic tree via the topic manager, summing the direct count of each topic. Listing
 * returns a paged list over one topic's direct matches only.
 */
package ir.galnemex.commons.cm.aspect.topic.model.dao;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.cm.aspect.topic.Aspect_Topic;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstancePagedList;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO_TopicRelated {

	// Aspects
	@Autowired
	private Aspect_Topic aspect_Topic;

	// Components
	@Autowired
	private EntityInstanceDAO entityInstanceDAO;
	@Autowired
	private TopicMgr topicMgr;

	// Implementations
	public EntityInstanceDAO getEntityInstanceDAO() {
		return this.entityInstanceDAO;
	}

	public static EntityInstanceDAO_TopicRelated getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityInstanceDAO_TopicRelated.class);
	}

	private BasicDBObject getTopicQuery(String topicUid) {
		// Equality match on a single field, so only entities whose topic field holds exactly this
		// uid are found; entities under descendant topics are not included.
		return new BasicDBObject(this.aspect_Topic.getPropertyName(), topicUid);
	}

	public long countByTopic(EntityType entityType, String topicUid, boolean hasAccessToDeletedEntities) {
		BasicDBObject query = getTopicQuery(topicUid);
		return this.entityInstanceDAO.countByQuery(entityType, hasAccessToDeletedEntities, query);
	}

	public long countEntitiesWithTopicAndChildren(EntityType entityType, String topicUid,
			boolean hasAccessToDeletedEntities) {
		long result = countByTopic(entityType, topicUid, hasAccessToDeletedEntities);
		// The false flag is passed through to the manager unchanged, and deleted children are
		// skipped below regardless.
		List<Topic> children = this.topicMgr.getChildrenByExtuid(topicUid, false);
		for (Topic child : children) {
			if (child.isDeleted())
				continue;
			// Recursion sums the count of each topic: T with 3 entities, child C with 2 and
			// grandchild G with 1 gives 3 + 2 + 1 = 6. A deleted child cuts off its whole branch,
			// and hasAccessToDeletedEntities governs entities only, not topics.
			long countEntitiesWithTopicAndChildren = countEntitiesWithTopicAndChildren(entityType, child.getExtuid(),
					hasAccessToDeletedEntities);
			result += countEntitiesWithTopicAndChildren;
		}
		return result;
	}

	public PagedList<EntityInstance> getEntitiesByTopic(EntityType entityType, String topicUid,
			boolean hasAccessToDeletedEntities, OrderEntry orderEntry) {
		BasicDBObject query = getTopicQuery(topicUid);
		return new EntityInstancePagedList(this.entityInstanceDAO, entityType, hasAccessToDeletedEntities, orderEntry,
				query);
	}
}
