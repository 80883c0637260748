package ir.galnemex.commons.model.auth;

/**
 * Checked: the current user may not do what was asked.
 */
public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
		super();
	}

	public AccessDeniedException(String message) {
		super(message);
	}

}
