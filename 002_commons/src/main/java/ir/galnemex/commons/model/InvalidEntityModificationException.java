/*
 * Subtype of the unchecked EntityModificationException that lets catch blocks single out invalid
 * modifications; each constructor only forwards to its superclass counterpart.
 */
package ir.galnemex.commons.model;

public class InvalidEntityModificationException extends EntityModificationException {

	private static final long serialVersionUID = 1L;

	public InvalidEntityModificationException() {
		super();
	}

	public InvalidEntityModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidEntityModificationException(String message) {
		super(message);
	}

	public InvalidEntityModificationException(Throwable cause) {
		super(cause);
	}

}
