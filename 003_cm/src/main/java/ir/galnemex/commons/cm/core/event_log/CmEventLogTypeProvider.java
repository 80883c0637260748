/*
 * Defines the string keys for event-log types covering dynamic entity types, their data,
 * relations, searches, database queries and plain entity instances, and gives them to the shared
 * event-logging layer through two overrides of EventLogTypesProviderAndTranslator. getLogTypes
 * turns each key into an EventLogType with the inherited createEventLogType. getLogObjectTypes
 * builds one object type for each entity type that EntityTypeMgr lists at the moment of the call.
 * The constants are public, so code that logs an event can use the same key that is registered
 * here; each of the 25 keys is registered exactly once.
 */
package ir.galnemex.commons.cm.core.event_log;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.event_logging.model.type_provider.impl.EventLogTypesProviderAndTranslator;

import java.util.ArrayList;
import java.util.List;

public class CmEventLogTypeProvider extends EventLogTypesProviderAndTranslator {
	/**
	 * ENTITY_TYPE_COPY is stored under a key ending in "duplicate", not "copy", so look it up by
	 * that value in logged data.
	 */
	public static final String ENTITY_TYPE_CREATE = "dynamicEntity.type.create";
	public static final String ENTITY_TYPE_COPY = "dynamicEntity.type.duplicate";
	public static final String ENTITY_TYPE_DELETE = "dynamicEntity.type.delete";
	public static final String ENTITY_TYPE_UPDATE = "dynamicEntity.type.update";

	/**
	 * Keys with the "dynamicEntity." prefix cover viewing and changing entity data, including
	 * history diffs, restore and undelete.
	 */
	public static final String ENTITY_LIST = "dynamicEntity.view_list";
	public static final String ENTITY_INFO = "dynamicEntity.view_info";
	public static final String ENTITY_NEW = "dynamicEntity.create";
	public static final String ENTITY_DELETE = "dynamicEntity.delete";
	public static final String ENTITY_UNDELETE = "dynamicEntity.undelete";
	public static final String ENTITY_UPDATE = "dynamicEntity.update";
	public static final String ENTITY_RESTORE = "dynamicEntity.restore";
	public static final String ENTITY_DIFF = "dynamicEntity.view_diff_infos";
	public static final String ENTITY_UPDATE_CREDIBILITY_INSUFFICIENT ="dynamicEntity.update.credibility.insufficient";
	
	public static final String ENTITY_RELATION_NEW = "dynamicEntity.relation.create";
	public static final String ENTITY_RELATION_DELETE = "dynamicEntity.relation.delete";
	public static final String ENTITY_RELATION_UPDATE = "dynamicEntity.relation.update";
	/**
	 * The search keys use the "entity." prefix, not "dynamicEntity.", even though their constant
	 * names sit with the dynamic entity group.
	 */
	public static final String ENTITY_SEARCH_ENTYTY_TYPES = "entity.search.entityTypes";
	public static final String ENTITY_SEARCH_INSTANCES = "entity.search.instances";

	public static final String EXECUTE_ENTITY_DB_QUERY = "dynamicEntity.db_query";
	
	/**
	 * These "entity." keys are separate from the similarly named "dynamicEntity." keys above; both
	 * sets are registered, so a caller must log under the one it means.
	 */
	public static final String ENTITY_INSTANCE_VIEW_LIST= "entity.view_list";
	public static final String ENTITY_INSTANCE_CREATE= "entity.create";
	public static final String ENTITY_INSTANCE_VIEW_INFO= "entity.view_info";
	public static final String ENTITY_INSTANCE_DELETE= "entity.delete";
	public static final String ENTITY_INSTANCE_UPDATE= "entity.update";
	public static final String ENTITY_INSTANCE_SEARCH= "entity.search";

	
	
	
	@Override
	public List<EventLogType> getLogTypes() {
		// Builds a new list on every call, grouped by kind rather than in declaration order;
		// adding a constant above does not register it until it is added here too.
		List<EventLogType> output = new ArrayList<>();
		output.add(createEventLogType(ENTITY_LIST));
		output.add(createEventLogType(ENTITY_NEW));
		output.add(createEventLogType(ENTITY_INFO));
		output.add(createEventLogType(ENTITY_DIFF));
		output.add(createEventLogType(ENTITY_DELETE));
		output.add(createEventLogType(ENTITY_UNDELETE));
		output.add(createEventLogType(ENTITY_UPDATE));
		output.add(createEventLogType(ENTITY_RESTORE));
		output.add(createEventLogType(ENTITY_TYPE_CREATE));
		output.add(createEventLogType(ENTITY_TYPE_COPY));
		output.add(createEventLogType(ENTITY_TYPE_DELETE));
		output.add(createEventLogType(ENTITY_TYPE_UPDATE));
		output.add(createEventLogType(ENTITY_RELATION_NEW));
		output.add(createEventLogType(ENTITY_RELATION_DELETE));
		output.add(createEventLogType(ENTITY_RELATION_UPDATE));
		output.add(createEventLogType(ENTITY_SEARCH_ENTYTY_TYPES));
		output.add(createEventLogType(ENTITY_SEARCH_INSTANCES));
		output.add(createEventLogType(EXECUTE_ENTITY_DB_QUERY));
		output.add(createEventLogType(ENTITY_UPDATE_CREDIBILITY_INSUFFICIENT));
		
		output.add(createEventLogType(ENTITY_INSTANCE_VIEW_LIST));
		output.add(createEventLogType(ENTITY_INSTANCE_CREATE));
		output.add(createEventLogType(ENTITY_INSTANCE_VIEW_INFO));
		output.add(createEventLogType(ENTITY_INSTANCE_DELETE));
		output.add(createEventLogType(ENTITY_INSTANCE_UPDATE));
		output.add(createEventLogType(ENTITY_INSTANCE_SEARCH));

		
		return output;
	}

	@Override
	public List<EventLogObjectType> getLogObjectTypes() {
		List<EventLogObjectType> output = new ArrayList<>();
		// Reads the entity types on each call, so the result follows the types present at that
		// time; each object type pairs an entity type's key with its name, and no entity types
		// give an empty list.
		for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
			output.add(new EventLogObjectType(entityType.getKey(),
					entityType.getName()));
		}
		return output;
	}
}
