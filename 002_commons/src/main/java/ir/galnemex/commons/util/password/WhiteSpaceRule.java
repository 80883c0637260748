package ir.galnemex.commons.util.password;

public class WhiteSpaceRule implements Rule {

	@Override
	public boolean validate(String password) throws PasswordException {
		if (password.contains(" ")) {
			throw new PasswordException(PasswordException.PasswordMessage.PASSWORD_CONTAIN_WHITESPACE_CHARACTERS);
		}
		return true;
	}
	
}
