/*
 * Strips from an outgoing entity every data field that has no property info in its schema, found
 * by getPropertyInfo throwing PropertyNotFoundException; the string argument and the
 * deleted-entity flag are not used.
 */
package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.impl;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyNotFoundException;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;

import java.util.ArrayList;
import java.util.List;

public class AdditionalInfoRemover implements OutgoingEntityInterceptor {

	@Override
	public EntityInstance intercept(EntityInstance entityInstance, String depthAsString,
	                                boolean hasAccessToDeletedEntities) {

		List<String> toRemoveProps = new ArrayList<String>();
		for (String propName : entityInstance.getDataFieldNames()) {
			try {
				entityInstance.getPropertyInfo(propName);
			} catch (PropertyNotFoundException e) {
				toRemoveProps.add(propName);
			}
		}

		// Removal waits until the loop ends, so the field names being iterated are not changed
		// while the loop runs.
		entityInstance.remove(toRemoveProps);
		return entityInstance;
	}
}
