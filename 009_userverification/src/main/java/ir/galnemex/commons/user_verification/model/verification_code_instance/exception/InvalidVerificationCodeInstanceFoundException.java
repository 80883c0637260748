/*
 * Unchecked exception the DAO throws when a stored document cannot be read back into a
 * VerificationCodeInstance. The Jackson processing error is kept as its cause so the original
 * failure stays visible.
 */
package ir.galnemex.commons.user_verification.model.verification_code_instance.exception;

public class InvalidVerificationCodeInstanceFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;


	public InvalidVerificationCodeInstanceFoundException() {
		super();
	}

	public InvalidVerificationCodeInstanceFoundException(String message) {
		super(message);
	}

	public InvalidVerificationCodeInstanceFoundException(Throwable cause) {
		super(cause);
	}

	public InvalidVerificationCodeInstanceFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
