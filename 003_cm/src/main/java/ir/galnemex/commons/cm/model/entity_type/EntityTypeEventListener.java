/*
 * Callbacks before and after adding or editing an entity type, and before deleting one.
 */
package ir.galnemex.commons.cm.model.entity_type;

public interface EntityTypeEventListener {

	public void onAfterAdd(EntityType entityType);

	public void onAfterEdit(EntityType entityType);

	public void onBeforeDelete(EntityType entityType);

	public void onBeforeAdd(EntityType entityType);

	public void onBeforeEdit(EntityType entityType);

}
