/*
 * Checked exception for an SMS that could not be sent. SmsManager wraps the client's API or HTTP
 * exception as its cause, so callers must handle or declare it.
 */
package ir.galnemex.commons.user_verification.core.exception;

public class SmsSendingProblemException extends Exception {
    private static final long serialVersionUID = 1L;


    public SmsSendingProblemException() {
        super();
    }

    public SmsSendingProblemException(String message) {
        super(message);
    }

    public SmsSendingProblemException(String message, Throwable cause) {
        super(message, cause);
    }

    public SmsSendingProblemException(Throwable cause) {
        super(cause);
    }
}
