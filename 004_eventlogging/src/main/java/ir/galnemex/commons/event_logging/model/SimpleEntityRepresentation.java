/*
 * Holds the three BaseEntityInterface values, set once in the constructor, with no setters. The
 * event log service builds one with a null display string to use only as an object-type and uid
 * filter.
 */
package ir.galnemex.commons.event_logging.model;

public class SimpleEntityRepresentation implements BaseEntityInterface {

    private String entityTypeKey;
    private String extuid;
    private String displayString;

    public SimpleEntityRepresentation(String entityTypeKey, String extuid, String displayString) {
        this.entityTypeKey = entityTypeKey;
        this.extuid = extuid;
        this.displayString = displayString;
    }

    @Override
    public String getEntityTypeKey() {
        return entityTypeKey;
    }

    @Override
    public String getExtuid() {
        return extuid;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

}
