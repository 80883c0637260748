/*
 * Checked exception raised when a search query DTO, or one of its JSON restrictions or order
 * entries, cannot be turned into a query.
 */
package ir.galnemex.commons.api.search;

public class InvalidSearchQueryDtoException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSearchQueryDtoException() {
	}

	public InvalidSearchQueryDtoException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidSearchQueryDtoException(String message) {
		super(message);
	}

	public InvalidSearchQueryDtoException(Throwable cause) {
		super(cause);
	}
}
