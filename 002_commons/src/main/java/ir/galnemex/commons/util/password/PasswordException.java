/*
 * Checked exception whose message is the name of a PasswordMessage constant, so callers can tell
 * which rule failed.
 */
package ir.galnemex.commons.util.password;

public class PasswordException extends Exception {

	private static final long serialVersionUID = 4939446770407110991L;

	public PasswordException(PasswordMessage message) {
		super(message.toString());
	}
	public enum PasswordMessage {
		OLD_PASSWORD_IS_NOT_CORRECT,
		PASSWORD_IS_EMPTY,
		PASSWORD_IS_WEAK,
		PASSWORD_IS_TOO_SHORT,
		PASSWORD_IS_TOO_LONG,
		PASSWORD_CONTAIN_WHITESPACE_CHARACTERS
	};
}
