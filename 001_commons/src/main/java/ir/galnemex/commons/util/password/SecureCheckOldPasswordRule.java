package ir.galnemex.commons.util.password;

import org.springframework.security.crypto.password.PasswordEncoder;

public class SecureCheckOldPasswordRule implements Rule{
	private String rawPassword;
	private String encodedPassword;
	private PasswordEncoder passwordEncoder;

	/**
	 * This is the constructor of class
	 * @param rawPassword raw password
	 * @param encodedPassword encoded password
	 * @param passwordEncoder password encoder
	 */
	public SecureCheckOldPasswordRule(final String rawPassword, final String encodedPassword, final PasswordEncoder passwordEncoder){
		this.rawPassword = rawPassword;
		this.encodedPassword = encodedPassword;
		this.passwordEncoder = passwordEncoder;
	}

	/**
	 * The main function of this method is to control the match of given raw and encoded passwords.
	 * @param password this parameter wont use in this function
	 * @return true if given raw and encoded passwords matched
	 * @throws PasswordException if given raw and encoded passwords do not match
	 */
	@Override
	public boolean validate(String password) throws PasswordException {
		if (passwordEncoder == null){
			if(!rawPassword.equals(encodedPassword)){
				throw new PasswordException(PasswordException.PasswordMessage.OLD_PASSWORD_IS_NOT_CORRECT);
			}
		} else{
			if(!passwordEncoder.matches(rawPassword, encodedPassword))
				throw new PasswordException(PasswordException.PasswordMessage.OLD_PASSWORD_IS_NOT_CORRECT);
		}
		return true;
	}
}
