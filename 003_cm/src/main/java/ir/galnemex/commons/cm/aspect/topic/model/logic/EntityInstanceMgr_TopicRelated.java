/*
 * Serves entity instances attached to a topic, one entity type at a time, by resolving the type
 * key through the injected type manager and asking the injected DAO for a paged list. The listing
 * path fetches one page, passes it through the outgoing interceptors and pairs it with the full
 * total. The counting path reuses the same paged list but reads only its total size, so both views
 * stay consistent for the same filters.
 */
package ir.galnemex.commons.cm.aspect.topic.model.logic;

import ir.galnemex.commons.cm.aspect.topic.model.dao.EntityInstanceDAO_TopicRelated;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.EntityInterceptorManager;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.SimpleListAndTotalCount;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceMgr_TopicRelated
{
	
	/*
	 * DAOs
	 */
	@Autowired
	EntityInstanceDAO_TopicRelated entityInstanceDAO_TopicRelated;
	
	/*
	 * Manager Dependencies
	 */
	@Autowired
	private EntityTypeMgr entityTypeMgr;
	
	/**
	 * Both public methods go through this helper, so listing and counting share the same type,
	 * topic and deleted-entity filters.
	 */
	private PagedList<EntityInstance> getPagedList(String topicUid, boolean hasAccessToDeletedEntities, OrderEntry orderEntry, EntityType entityType)
	{
		return entityInstanceDAO_TopicRelated.getEntitiesByTopic(entityType, topicUid, hasAccessToDeletedEntities, orderEntry);
	}
	
	/**
	 * startItemIndex and pageSize select the slice; the reported total is the size of the whole
	 * filtered list, not of the returned page.
	 */
	public ListAndTotalCount<EntityInstance> getByTopic(String entityTypeKey, String topicUid, String extent, boolean hasAccessToDeletedEntities, int startItemIndex, int pageSize,
			OrderEntry orderEntry) throws EntityTypeNotFoundException
	{
		// Resolving the key first means an unknown type fails with EntityTypeNotFoundException
		// before any DAO query runs.
		EntityType entityType = getEntityType(entityTypeKey);
		PagedList<EntityInstance> entitiesByTopicPaged = getPagedList(topicUid, hasAccessToDeletedEntities, orderEntry, entityType);
		List<EntityInstance> items = entitiesByTopicPaged.getItems(startItemIndex, pageSize);
		// Interceptors run only on the returned page, after slicing, and may replace the list, so
		// the reassigned result is what the caller gets.
		items = EntityInterceptorManager.getInstance().callOutgoingInterceptors(items, extent, 1, hasAccessToDeletedEntities);
		return new SimpleListAndTotalCount<EntityInstance>(items, entitiesByTopicPaged.getTotalSize());
	}
	
	private EntityType getEntityType(String entityTypeKey) throws EntityTypeNotFoundException
	{
		return entityTypeMgr.getExistingByKey(entityTypeKey);
	}
	
	public long countByTopic(String entityTypeKey, String topicUid, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException
	{
		// No ordering is passed because only the total is read.
		PagedList<EntityInstance> pagedList = getPagedList(topicUid, hasAccessToDeletedEntities, null, getEntityType(entityTypeKey));
		
		return pagedList.getTotalSize();
	}
	
}
