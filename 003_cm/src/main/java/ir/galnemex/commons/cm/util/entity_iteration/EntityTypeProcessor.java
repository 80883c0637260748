package ir.galnemex.commons.cm.util.entity_iteration;

import ir.galnemex.commons.cm.model.entity_type.EntityType;

/**
 * Per-type hook. The returned type, not the argument, is what gets updated.
 */
public interface EntityTypeProcessor {

	// If null is returned, the entity type won't be changed
	public EntityType process(EntityType entityType) throws Exception;

}
