package ir.galnemex.commons.cm.util.entity_iteration;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

/**
 * Per-instance hook. The returned instance, not the argument, is what gets saved.
 */
public interface EntityProcessor {

	// If null is returned, the entity instance won't be changed
	public EntityInstance process(EntityInstance entityInstance) throws Exception;

}
