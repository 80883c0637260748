/*
 * Subtype of the unchecked EntityModificationException that lets catch blocks single out illegal
 * modifications; each constructor only forwards to its superclass counterpart.
 */
package ir.galnemex.commons.model;

public class IllegalEntityModificationException extends EntityModificationException {

	private static final long serialVersionUID = 1L;

	public IllegalEntityModificationException() {
		super();
	}

	public IllegalEntityModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalEntityModificationException(String message) {
		super(message);
	}

	public IllegalEntityModificationException(Throwable cause) {
		super(cause);
	}

}
