/*
 * Rejects passwords whose char count falls outside minLength..maxLength, and reports which bound
 * was crossed.
 */
package ir.galnemex.commons.util.password;

public class LengthRule implements Rule {

	private int minLength;
	private int maxLength;

	public LengthRule(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	@Override
	public boolean validate(String password) throws PasswordException {
		int length = password.length();
		// Both bounds are inclusive. With 8 and 16, lengths 8 and 16 pass, while 7 raises
		// PASSWORD_IS_TOO_SHORT.
		if (length < minLength)
			throw new PasswordException(
					PasswordException.PasswordMessage.PASSWORD_IS_TOO_SHORT);
		if (length > maxLength)
			throw new PasswordException(
					PasswordException.PasswordMessage.PASSWORD_IS_TOO_LONG);
		return true;
	}
}
