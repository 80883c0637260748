/*
 * Signals a failed entity modification caused by a DTO; EntityModifierWithSaverDTO declares it on
 * modify, and each of the four constructors passes its arguments to
 * InvalidEntityModificationException.
 */
package ir.galnemex.commons.api.entity_modifier;

import ir.galnemex.commons.model.InvalidEntityModificationException;

public class BadDtoEntityModificationException extends
		InvalidEntityModificationException {

	private static final long serialVersionUID = 1L;

	public BadDtoEntityModificationException() {
		super();
	}

	public BadDtoEntityModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public BadDtoEntityModificationException(String message) {
		super(message);
	}

	public BadDtoEntityModificationException(Throwable cause) {
		super(cause);
	}

}
