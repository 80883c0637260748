package ir.galnemex.commons.api.search;

/**
 * Checked: a DTO given by a client is missing, incomplete or names no existing entity.
 */
public class InvalidDtoException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDtoException(String message) {
		super(message);
	}

	public InvalidDtoException(String message, Throwable cause) {
		super(message, cause);
	}

}
