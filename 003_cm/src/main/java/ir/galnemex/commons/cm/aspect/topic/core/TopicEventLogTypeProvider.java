/*
 * Registers the event log types for topic actions with the event logging framework, creating one
 * type per action key through the inherited createEventLogType. The registered keys all share the
 * topic. prefix; the plain TOPIC constant is not among them. getLogObjectTypes returns null.
 */
package ir.galnemex.commons.cm.aspect.topic.core;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.event_logging.model.type_provider.impl.EventLogTypesProviderAndTranslator;

import java.util.ArrayList;
import java.util.List;

public class TopicEventLogTypeProvider extends EventLogTypesProviderAndTranslator {

    public static final String TOPIC = "topic";
    public static final String TOPIC_NEW = "topic.create";
    public static final String TOPIC_DELETE = "topic.delete";
    public static final String TOPIC_UPDATE = "topic.update";
    public static final String TOPIC_SEARCH = "topic.search";
    public static final String TOPIC_EXPORT = "topic.export";
    public static final String TOPIC_COPY_TREE = "topic.copy_tree";
    public static final String TOPIC_VIEW_ANALYSIS = "topic.view_analysis";

    @Override
    public List<EventLogType> getLogTypes() {

        // Seven types are added, and the list is returned to the caller in this order.
        List<EventLogType> output = new ArrayList<>();
        output.add(createEventLogType(TOPIC_NEW));
        output.add(createEventLogType(TOPIC_DELETE));
        output.add(createEventLogType(TOPIC_UPDATE));
        output.add(createEventLogType(TOPIC_VIEW_ANALYSIS));
        output.add(createEventLogType(TOPIC_EXPORT));
        output.add(createEventLogType(TOPIC_SEARCH));
        output.add(createEventLogType(TOPIC_COPY_TREE));

        return output;
    }

    @Override
    public List<EventLogObjectType> getLogObjectTypes() {
        return null;
    }

}
