/*
 * Runtime-visible, inherited class annotation that marks an entity type for event logging and
 * names its type key and the events to log. By default it lists all six entity events. Each Event
 * constant carries the dotted log-type string it maps to; for example, ENTITY_UPDATE gives
 * "entity.update".
 */
package ir.galnemex.commons.event_logging.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface EntityEventLoggable {

    String entityTypeKey();

    Event[] events() default {Event.ENTITY_VIEW_LIST, Event.ENTITY_CREATE, Event.ENTITY_VIEW_INFO, Event.ENTITY_UPDATE, Event.ENTITY_DELETE, Event.ENTITY_SEARCH};

    public static enum Event {
        ENTITY_VIEW_LIST("entity.view_list"),
        ENTITY_CREATE("entity.create"),
        ENTITY_VIEW_INFO("entity.view_info"),
        ENTITY_UPDATE("entity.update"),
        ENTITY_DELETE("entity.delete"),
        ENTITY_SEARCH("entity.search");

        /**
         * The string that getEventLogType returns, fixed for each constant by its constructor.
         */
        private String eventLogType;

        private Event(String eventLogType) {
            this.eventLogType = eventLogType;
        }

        public String getEventLogType() {
            return eventLogType;
        }
    }

}
