/*
 * Unchecked exception whose message names both the missing property and the entity type key it was
 * looked up in.
 */
package ir.galnemex.commons.cm.model.entity_instance;

public class PropertyNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String entityTypeKey, String propertyName) {
        super("The property with name '" + propertyName + "' not found in entityType '" + entityTypeKey
                + "'");
    }

}
