/*
 * A Rule that ignores the password passed to validate. It checks two strings given at construction
 * instead: oldPassword must match userPassword, either as plain text or through the chosen hash.
 */
package ir.galnemex.commons.util.password;

public class CheckOldPasswordRule implements Rule {

		private String userPassword;
		private String oldPassword;
		private PasswordUtility.HashAlgorithm algorithm;
		
		public CheckOldPasswordRule(String userPassword, String oldPassword, PasswordUtility.HashAlgorithm algorithm) {
			this.userPassword = userPassword;
			this.oldPassword = oldPassword;
			this.algorithm = algorithm;
		}
		
		@Override
		public boolean validate(String password) throws PasswordException {
			// With NONE, the two strings are compared as plain text. Otherwise oldPassword is
			// hashed with the algorithm and must equal userPassword, so userPassword is expected
			// to hold a hex digest.
			if (algorithm == PasswordUtility.HashAlgorithm.NONE) {
				if (!userPassword.equals(oldPassword))
					throw new PasswordException(PasswordException.PasswordMessage.OLD_PASSWORD_IS_NOT_CORRECT);
			} else {
				if (!PasswordUtility.diff(oldPassword, userPassword, algorithm))
					throw new PasswordException(PasswordException.PasswordMessage.OLD_PASSWORD_IS_NOT_CORRECT);
			}
			return true;
		}

}
