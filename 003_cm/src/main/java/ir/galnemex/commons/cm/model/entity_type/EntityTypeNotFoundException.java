/*
 * Checked exception that keeps the missing entity type key; for key person the message is
 * key='person'.
 */
package ir.galnemex.commons.cm.model.entity_type;

public class EntityTypeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private String entityTypeKey;

	public EntityTypeNotFoundException(String entityTypeKey) {
		super("key='" + entityTypeKey + "'");
		this.entityTypeKey = entityTypeKey;
	}

	public String getEntityTypeKey() {
		return this.entityTypeKey;
	}
}
