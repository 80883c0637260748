/*
 * Answers how many entities belong to a topic, either from a DAO-kept statistics cache or by
 * counting live. Cached reads need a prior recalculation; live counting sums the topic count of
 * each entity type from the type manager's list.
 */
package ir.galnemex.commons.cm.aspect.topic.model.logic;

import ir.galnemex.commons.cm.aspect.topic.model.dao.TopicStatData;
import ir.galnemex.commons.cm.aspect.topic.model.dao.TopicTreeStatisticsCacheDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import org.springframework.beans.factory.annotation.Autowired;

public class TopicTreeStatisticsCacheMgr {
	
	@Autowired
	private EntityInstanceMgr_TopicRelated topicEntityMgr;

    @Autowired
    private EntityTypeMgr entityTypeMgr;
    
    @Autowired
    private TopicTreeStatisticsCacheDAO dao;

    public void recalculateTopicTreeStatisticCache() {
        dao.recalculateTopicTreeStatisticCache();
    }

    /**
     * Picks the all-entities count or the not-deleted count from the cached record.
     */
    public int getNumberOfEntitiesOfTopic(String topicUid, boolean hasAccessToDeletedEntities) {
        TopicStatData cachedData = dao.getChachedDataForTopic(topicUid);
        if(hasAccessToDeletedEntities)
            return cachedData.getAllCount();
        else
            return cachedData.getNotDeletedCount();
    }
    
    public Long computeNumberOfEntitiesOfATopic(String topicUid, boolean hasAccessToDeletedEntities){
    	long num = 0;
    	// Each listed type is queried separately, so the total costs one count query per entity
    	// type.
    	for (EntityType entityType : entityTypeMgr.list()) {
			try
			{
				long countByTopic = topicEntityMgr.countByTopic(entityType.getKey(), topicUid, hasAccessToDeletedEntities);
				num += countByTopic;
			}
			catch(EntityTypeNotFoundException e)
			{
				// The keys come from the type list itself, so a missing type is treated as an
				// inconsistent state and not as a caller error.
				throw new IllegalStateException(e);
			}
		}
    	return num;
    }
}
