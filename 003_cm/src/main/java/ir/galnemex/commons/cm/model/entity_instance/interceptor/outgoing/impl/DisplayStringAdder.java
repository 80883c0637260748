/*
 * Fills in _displayString on an outgoing entity that lacks one, computing it with the schema's
 * evaluateDisplayString and logging the type key and uid; the depth and deleted-entity arguments
 * are ignored.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;

import org.apache.log4j.Logger;

public class DisplayStringAdder implements OutgoingEntityInterceptor {

    private static final Logger logger = Logger.getLogger(DisplayStringAdder.class);

    @Override
    public EntityInstance intercept(EntityInstance entity, String depth, boolean hasAccessToDeletedEntities) {
        EntitySchema entitySchema = entity.getEntitySchema();
        // The check is against Java null only; any non-null node that get returns is kept as it
        // is, whatever it holds.
        if (entity.get("_displayString") == null) {
            logger.info("An object found without display string!! EntityType:" + entity.getEntityType().getKey() + " , uid: " + entity.get("_uid"));
            entity.put("_displayString", entitySchema.evaluateDisplayString(entity));
        }
        return entity;
    }
}
