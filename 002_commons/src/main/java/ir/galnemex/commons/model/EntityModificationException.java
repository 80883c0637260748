/*
 * Unchecked exception for failed entity modifications, so callers need not catch it even where
 * interfaces list it in throws clauses.
 */
package ir.galnemex.commons.model;

public class EntityModificationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntityModificationException() {
		super();
	}

	public EntityModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public EntityModificationException(String message) {
		super(message);
	}

	public EntityModificationException(Throwable cause) {
		super(cause);
	}

}
