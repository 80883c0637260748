/*
 * Writes event-log entries whenever a relation is created, edited or deleted. Each public method
 * first records one relation-level entry, keyed by a type from RelationEventLogTypeProvider and
 * carrying the relation serialized as JSON. It then records entries typed dynamicEntity.relation.*
 * on the source entity instance and, when the relation is two-way, on the destination instance. A
 * failed instance lookup is logged and skipped, so the other entries are still written. The class
 * is all static and keeps no state besides its logger.
 */
package ir.galnemex.commons.cm.aspect.relation.core;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.relation.api.EntityInstanceServices_RelationRelated;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.apache.log4j.Logger;

public class RelationEventLogUtil {

    /**
     * Messages from this class are logged under the EntityInstanceServices_RelationRelated
     * category, not under this class's own name.
     */
    private final static transient Logger logger = Logger.getLogger(EntityInstanceServices_RelationRelated.class);

    /**
     * The source instance is always logged; the destination instance is logged only when the
     * direction is DIRECTION_TWO_WAY.
     */
    public static void createLogsForAddRelation(Relation relation) {
        addLogForRelation(RelationEventLogTypeProvider.RELATION_NEW, relation);
        addEntityInstancesLogForRelation("dynamicEntity.relation.create", relation);
    }

    /**
     * The relation-level update entry carries only the new relation. The per-instance entries
     * depend on how direction and destination changed between the old and new relation.
     */
    public static void createLogsForEditRelation(Relation oldRelation, Relation newRelation) {
        addLogForRelation(RelationEventLogTypeProvider.RELATION_UPDATE, newRelation);
        addLogForEditRelationIfNeeded(oldRelation, newRelation);

    }

    public static void createLogsForDeleteRelation(Relation relation) {
        addLogForRelation(RelationEventLogTypeProvider.RELATION_DELETE, relation);
        addEntityInstancesLogForRelation("dynamicEntity.relation.delete", relation);
    }

    /**
     * Takes the already loaded source instance, so the source is not looked up again; the
     * destination is still fetched by type and uid.
     */
    public static void createLogsForDeleteRelation(EntityInstance sourceEntityInstance, Relation relation) {
        addLogForRelation(RelationEventLogTypeProvider.RELATION_DELETE, relation);
        addLogForEntityInstance("dynamicEntity.relation.delete", sourceEntityInstance, relation);
        if (relation.getRelationDirection() == Relation.DIRECTION_TWO_WAY) {
            addLogForDestEntityInstance("dynamicEntity.relation.delete", relation);
        }
    }

    public static void createLogsForAddRelation(EntityInstance sourceEntityInstance, Relation relation) {
        addLogForRelation(RelationEventLogTypeProvider.RELATION_NEW, relation);
        addLogForEntityInstance("dynamicEntity.relation.create", sourceEntityInstance, relation);
        if (relation.getRelationDirection() == Relation.DIRECTION_TWO_WAY) {
            addLogForDestEntityInstance("dynamicEntity.relation.create", relation);
        }
    }

    /**
     * Logging here takes two steps: addEventLog returns the uid of the new entry, and that uid is
     * then marked succeeded. This entry is not attached to any entity instance.
     */
    private static void addLogForRelation(String type, Relation relation) {
        String logUid = EventLogManager.getInstance().addEventLog(Level.INFO, type, getLogObjectNode(relation));
        EventLogManager.getInstance().updateStatusToSucceeded(logUid);
    }

    private static ObjectNode getLogObjectNode(Relation relation) {
        // deepCopy gives each log entry its own JSON tree. The cast depends on a Relation bean
        // serializing to a JSON object.
        ObjectNode logNode = (ObjectNode) JacksonUtils.serializeObjectAsJsonNode(relation).deepCopy();
        return logNode;
    }

    /**
     * Example: old two-way to destination A, new two-way to destination B. The source gets update,
     * A gets delete with the old relation, and B gets nothing. Old one-way to new two-way gives
     * the source update and the new destination create. One-way to one-way logs only the source.
     */
    private static void addLogForEditRelationIfNeeded(Relation oldRelation, Relation newRelation) {
        // RelationEventLogTypeProvider.RELATION_UPDATE is added in function
        // createLogsForEditRelation
        String type = "dynamicEntity.relation.update";
        addLogForSourceEntityInstance(type, newRelation);
        if (oldRelation.getRelationDirection() == Relation.DIRECTION_TWO_WAY) {
            // A change of destination entity type alone is not checked; only the destination uid
            // is compared.
            if (newRelation.getRelationDirection() == Relation.DIRECTION_ONE_WAY
                    || (newRelation.getRelationDirection() == Relation.DIRECTION_TWO_WAY
                            && !oldRelation.getDestEntityUid().equals(newRelation.getDestEntityUid()))) {
                type = "dynamicEntity.relation.delete";
                addLogForDestEntityInstance(type, oldRelation);
            } else {
                addLogForDestEntityInstance(type, newRelation);
            }
        } else {
            if (newRelation.getRelationDirection() == Relation.DIRECTION_TWO_WAY) {
                type = "dynamicEntity.relation.create";
                addLogForDestEntityInstance(type, newRelation);
            }
        }
    }

    private static void addEventLogForEntityInstance(String type, String entityTypeKey, String entityInstanceUid, Relation relation) {
        try {
            // Looks up the instance with the "list" argument and true for the third parameter.
            // Only the three checked lookup exceptions are caught, so one missing instance does
            // not abort the other writes; any other exception propagates.
            EntityInstance entityInstance = EntityInstanceMgrProvider.getMgr(entityTypeKey).getByUid(entityInstanceUid, "list", true);
            addLogForEntityInstance(type, entityInstance, relation);
        } catch (EntityObjectNotFoundException | EntityTypeNotFoundException | AccessDeniedException e) {
            logger.error("Error in adding eventLog for relation" + relation + " to entityInstance " + entityInstanceUid, e);
        }
    }

    private static void addLogForEntityInstance(String type, EntityInstance entityInstance, Relation relation) {
        // Unlike addLogForRelation, this passes SUCCEEDED directly in a single call and attaches
        // the entry to the given instance.
        EventLogManager.getInstance().addEventLog(Level.INFO, type, Status.SUCCEEDED, entityInstance, getLogObjectNode(relation));
    }

    private static void addLogForSourceEntityInstance(String type, Relation relation) {
        String entityTypeKey = relation.getSourceEntityType();
        String entityInstanceUid = relation.getSourceEntityUid();
        addEventLogForEntityInstance(type, entityTypeKey, entityInstanceUid, relation);
    }

    private static void addLogForDestEntityInstance(String type, Relation relation) {
        String entityTypeKey = relation.getDestEntityType();
        String entityInstanceUid = relation.getDestEntityUid();
        addEventLogForEntityInstance(type, entityTypeKey, entityInstanceUid, relation);
    }

    private static void addEntityInstancesLogForRelation(String type, Relation relation) {

        addLogForSourceEntityInstance(type, relation);
        // Any direction other than DIRECTION_TWO_WAY, including DIRECTION_ONE_WAY and an unset 0,
        // logs only on the source.
        if (relation.getRelationDirection() == Relation.DIRECTION_TWO_WAY) {
            addLogForDestEntityInstance(type, relation);
        }
    }
}
