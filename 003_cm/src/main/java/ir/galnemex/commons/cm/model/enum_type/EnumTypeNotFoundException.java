/*
 * Checked exception. The constructors that take a key build the message from the given enum type
 * key, and the no-argument one leaves the message null.
 */
package ir.galnemex.commons.cm.model.enum_type;

public class EnumTypeNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EnumTypeNotFoundException() {
	super();
    }

    public EnumTypeNotFoundException(String enumTypeKey, Throwable cause) {
	super("EnumType with key='" + enumTypeKey + "' doesn't exists.", cause);
    }

    /**
     * E.g. key "color" gives the message: EnumType with key='color' doesn't exists.
     */
    public EnumTypeNotFoundException(String enumTypeKey) {
	super("EnumType with key='" + enumTypeKey + "' doesn't exists.");
    }
}
