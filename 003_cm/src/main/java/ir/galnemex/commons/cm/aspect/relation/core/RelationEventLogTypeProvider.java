/*
 * Registers the three relation event-log types (create, delete, update) with the event-logging
 * framework. RelationEventLogUtil passes these same constants as the type keys for its
 * relation-level log entries.
 */
package ir.galnemex.commons.cm.aspect.relation.core;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.event_logging.model.type_provider.impl.EventLogTypesProviderAndTranslator;

import java.util.ArrayList;
import java.util.List;

public class RelationEventLogTypeProvider extends EventLogTypesProviderAndTranslator {
    public final static String RELATION_NEW = "relation.create";
    public final static String RELATION_DELETE = "relation.delete";
    public final static String RELATION_UPDATE = "relation.update";



    @Override
    public List<EventLogType> getLogTypes() {
        List<EventLogType> output = new ArrayList<EventLogType>();
        output.add(createEventLogType(RELATION_NEW));
        output.add(createEventLogType(RELATION_DELETE));
        output.add(createEventLogType(RELATION_UPDATE));
        return output;
    }

    @Override
    public List<EventLogObjectType> getLogObjectTypes() {
        // Returns null rather than an empty list, because this provider declares no object types.
        return null;
    }

}
