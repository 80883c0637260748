/*
 * Recomputes an entity's _displayString from its own schema whenever it passes through the
 * incoming interceptors.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.impl;

import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;

/**
 * This class is responsible to calculate the displayString of given entity
 * using its schema.
 * 
 */
public class DisplayStringAdder implements IncomingEntityInterceptor {
	
	@Override
	public EntityInstance intercept(EntityInstance entityInstance, boolean hasAccessToDeletedEntities) {
		EntitySchema entitySchema = entityInstance.getEntitySchema();
		// The old value is removed first so the display string is evaluated without it.
		entityInstance.remove("_displayString");
		entityInstance.put("_displayString", entitySchema.evaluateDisplayString(entityInstance));
		return entityInstance;
	}
}
