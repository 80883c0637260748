package ir.galnemex.commons.persistence.base;

/**
 * Unchecked: the database failed under an entity manager's operation.
 */
public class DatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(Throwable cause) {
		super(cause);
	}

}
