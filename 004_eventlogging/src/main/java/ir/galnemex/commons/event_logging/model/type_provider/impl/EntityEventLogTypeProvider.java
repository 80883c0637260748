/*
 * Declares six entity action keys and offers them as log object types rather than log types, so
 * getLogTypes returns null. Each key is translated under the object-type prefix; for example,
 * "entity.create" is looked up as "eventLog.objectType.entity.create". If no message exists, that
 * full key becomes the display string.
 */
package ir.galnemex.commons.event_logging.model.type_provider.impl;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;

import java.util.ArrayList;
import java.util.List;

public class EntityEventLogTypeProvider extends EventLogTypesProviderAndTranslator {
	public static final String ENTITY_VIEW_LIST = "entity.view_list";
	public static final String ENTITY_CREATE = "entity.create";
	public static final String ENTITY_VIEW_INFO = "entity.view_info";
	public static final String ENTITY_DELETE = "entity.delete";
	public static final String ENTITY_UPDATE = "entity.update";
	public static final String ENTITY_SEARCH = "entity.search";

	@Override
	public List<EventLogType> getLogTypes() {
		// Null, not an empty list: callers must check before iterating.
		return null;
	}

	@Override
	public List<EventLogObjectType> getLogObjectTypes() {
		// One entry is added per key, in declaration order, each with its own translator lookup.
		List<EventLogObjectType> output = new ArrayList<EventLogObjectType>();
		output.add(createEventLogObjectType(ENTITY_VIEW_LIST));
		output.add(createEventLogObjectType(ENTITY_CREATE));
		output.add(createEventLogObjectType(ENTITY_VIEW_INFO));
		output.add(createEventLogObjectType(ENTITY_DELETE));
		output.add(createEventLogObjectType(ENTITY_UPDATE));
		output.add(createEventLogObjectType(ENTITY_SEARCH));
		return output;
	}
}
