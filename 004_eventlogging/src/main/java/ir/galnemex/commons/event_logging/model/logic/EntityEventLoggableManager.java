/*
 * Writes event-log entries only for entity classes that carry the EntityEventLoggable annotation,
 * and only for events that annotation lists. Both public overloads read the annotation from the
 * entity's runtime class and pass it to the protected method. That method checks the event and
 * writes through the injected EventLogDAO, taking the username and IP address from the current
 * execution context.
 */
package ir.galnemex.commons.event_logging.model.logic;

import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.event_logging.model.EntityEventLoggable;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.SimpleEntityRepresentation;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;
import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityEventLoggableManager {

	private static final Class<EntityEventLoggable> ANNOTATION_CLASS = EntityEventLoggable.class;

	@Autowired
	EventLogDAO eventLogDAO;
	@Autowired
	private ExecutionContextHolder executionContextHolder;

	public boolean supports(Class<?> clazz) {
		return clazz.isAnnotationPresent(ANNOTATION_CLASS);
	}

	/**
	 * Entities that provide only a UID and a display string are wrapped in a
	 * SimpleEntityRepresentation whose type key comes from the annotation, so the DAO receives a
	 * BaseEntityInterface. A null entity or an unannotated class is ignored without error.
	 */
	public void addEventLog(Level level, EntityEventLoggable.Event event,
			Status status, UIDAndDisplayStringProvider entity) {
		if (entity != null && supports(entity.getClass())) {
			EntityEventLoggable ann = entity.getClass().getAnnotation(
					ANNOTATION_CLASS);
			addEventLog(ann, level, event, status,
					new SimpleEntityRepresentation(ann.entityTypeKey(), entity
							.getExtuid(), entity.getDisplayString()));
		}
	}

	public void addEventLog(Level level, EntityEventLoggable.Event event,
			Status status, BaseEntityInterface entity) {
		if (entity != null && supports(entity.getClass())) {
			EntityEventLoggable ann = entity.getClass().getAnnotation(
					ANNOTATION_CLASS);
			addEventLog(ann, level, event, status, entity);
		}
	}

	protected void addEventLog(EntityEventLoggable ann, Level level, EntityEventLoggable.Event event,
			Status status, BaseEntityInterface entity) {
		// An event missing from the annotation's events array is dropped silently. The details
		// argument is always an empty string on this path.
		if (ArrayUtils.contains(ann.events(), event)) {
			ExecutionContext ec = executionContextHolder
					.getCurrentExecutionContext();
			eventLogDAO.addEventLog(level, event.getEventLogType(),
					ec.getUsername(), ec.getIpAddress(), "",
					status, entity);
		}
	}

}
