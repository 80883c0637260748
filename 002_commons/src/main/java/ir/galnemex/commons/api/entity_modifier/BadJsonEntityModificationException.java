/*
 * Signals that JSON could not be applied to an entity; EntityJsonModifierWithWrapperDTO throws it
 * wrapping Jackson's processing error, and every constructor passes its arguments to
 * InvalidEntityModificationException.
 */
package ir.galnemex.commons.api.entity_modifier;

import ir.galnemex.commons.model.InvalidEntityModificationException;

public class BadJsonEntityModificationException extends InvalidEntityModificationException {

	private static final long serialVersionUID = 1L;

	public BadJsonEntityModificationException() {
		super();
	}

	public BadJsonEntityModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public BadJsonEntityModificationException(String message) {
		super(message);
	}

	public BadJsonEntityModificationException(Throwable cause) {
		super(cause);
	}

}
