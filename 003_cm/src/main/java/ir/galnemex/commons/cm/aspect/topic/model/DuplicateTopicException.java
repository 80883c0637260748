/*
 * Checked exception type with no fields or behaviour of its own; each constructor forwards its
 * arguments unchanged to the matching Exception constructor, so callers can tell it apart only by
 * its class.
 */
package ir.galnemex.commons.cm.aspect.topic.model;

public class DuplicateTopicException extends Exception {

	private static final long serialVersionUID = 1L;

	public DuplicateTopicException() {
		super();
	}

	public DuplicateTopicException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public DuplicateTopicException(String message, Throwable cause) {
		super(message, cause);
	}

	public DuplicateTopicException(String message) {
		super(message);
	}

	public DuplicateTopicException(Throwable cause) {
		super(cause);
	}
}
