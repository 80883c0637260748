/*
 * Unchecked exception with an optional message and cause, so callers can throw it without
 * declaring it.
 */
package ir.galnemex.commons.cm.model.entity_instance;

public class InconsistenceEntityVersionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InconsistenceEntityVersionException() {
    }

    public InconsistenceEntityVersionException(String message, Throwable cause) {
        super(message, cause);
    }

    public InconsistenceEntityVersionException(String message) {
        super(message);
    }

}
