/*
 * Checked exception whose four constructors pass message and cause straight through to Exception.
 */
package ir.galnemex.commons.cm.model.enum_type;

public class DuplicateEnumTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateEnumTypeException() {
	super();
    }

    public DuplicateEnumTypeException(String message, Throwable cause) {
	super(message, cause);
    }

    public DuplicateEnumTypeException(String message) {
	super(message);
    }

    public DuplicateEnumTypeException(Throwable cause) {
	super(cause);
    }

}
