/*
 * Throws PASSWORD_CONTAIN_WHITESPACE_CHARACTERS when the regex \s finds a space, tab, line break
 * or similar character anywhere in the password.
 */
package ir.galnemex.commons.util.password;

import java.util.regex.Pattern;

public class WhiteSpaceRule implements Rule {

	@Override
	public boolean validate(String password) throws PasswordException {
		if (Pattern.compile("\\s").matcher(password).find()) {
			throw new PasswordException(PasswordException.PasswordMessage.PASSWORD_CONTAIN_WHITESPACE_CHARACTERS);
		}
		return true;
	}
	
}
