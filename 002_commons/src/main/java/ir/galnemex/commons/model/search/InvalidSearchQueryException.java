/*
 * Checked exception for rejected search queries, declared by BasicEntityMgr.search; its four
 * constructors just forward to Exception.
 */
package ir.galnemex.commons.model.search;

public class InvalidSearchQueryException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSearchQueryException() {
		super();
	}

	public InvalidSearchQueryException(String message) {
		super(message);
	}

	public InvalidSearchQueryException(Throwable cause) {
		super(cause);
	}

	public InvalidSearchQueryException(String message, Throwable cause) {
		super(message, cause);
	}

}
