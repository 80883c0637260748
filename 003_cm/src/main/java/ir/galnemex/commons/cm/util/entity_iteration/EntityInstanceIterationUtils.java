/*
 * Walks stored entity instances type by type, hands each one to an EntityProcessor, and saves
 * whatever the processor returns. Callers choose all types, a given list of types or a single
 * type, and whether deleted instances are loaded.
 */
package ir.galnemex.commons.cm.util.entity_iteration;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import java.util.List;

public class EntityInstanceIterationUtils {

	public static void iterateOverAllEntityInstances(EntityProcessor entityProcessor, boolean includeDeletedEntities)
			throws Exception {
		List<EntityType> list = EntityTypeMgr.getInstance().list();
		iterateOverEntityTypeList(entityProcessor, list, includeDeletedEntities);
	}

	public static void iterateOverEntityTypeList(EntityProcessor entityProcessor, List<EntityType> list,
			boolean includeDeletedEntities) throws Exception {
		for (EntityType entityType : list) {
			iterateOverEntityType(entityProcessor, entityType, includeDeletedEntities);
		}
	}

	public static void iterateOverEntityType(EntityProcessor entityProcessor, EntityType entityType,
			boolean includeDeletedEntities) throws Exception {
		// The full instance list for the type is loaded before any instance is processed or saved.
		List<EntityInstance> allEntities = EntityInstanceDAO.getInstance().getAllEntities(entityType,
				includeDeletedEntities);
		for (EntityInstance entityInstance : allEntities) {
			EntityInstance processedEntity = entityProcessor.process(entityInstance);
			// A null result leaves the stored instance untouched. Any non-null instance is written
			// with addOrUpdate. An exception from the processor stops the walk for all remaining
			// instances and types.
			if (processedEntity == null) {
				continue;
			}
			EntityInstanceDAO.getInstance().addOrUpdate(processedEntity);
		}
	}

}
