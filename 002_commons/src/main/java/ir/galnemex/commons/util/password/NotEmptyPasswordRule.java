/*
 * Rejects a null or zero-length password with PASSWORD_IS_EMPTY. The null test comes first.
 */
package ir.galnemex.commons.util.password;

public class NotEmptyPasswordRule implements Rule {

	@Override
	public boolean validate(String password) throws PasswordException {
		if (null == password || password.isEmpty()) {
			throw new PasswordException(PasswordException.PasswordMessage.PASSWORD_IS_EMPTY);
		}
		return true;
	}

}
