/*
 * Supplies the event-log types and object types a module defines; implementations here return null
 * for an unused list.
 */
package ir.galnemex.commons.event_logging.model.type_provider;

import java.util.List;

public interface EventLogTypeProvider {
	public List<EventLogType> getLogTypes();

	public List<EventLogObjectType> getLogObjectTypes();
}
