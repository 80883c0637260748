/*
 * Builds numeric codes of the given length from SecureRandom digits 0 to 9. Leading zeros are
 * kept, and a length of 0 or less yields an empty string.
 */
package ir.galnemex.commons.user_verification.util;

import java.security.SecureRandom;

public class UserVerificationUtils {

	public static String generateNumericVerificationCode(int length) {
		String output = "";
		SecureRandom sr = new SecureRandom();

		for (int i = 0; i < length; i++) {
			output = output + generateDigit(sr);
		}

		return output;
	}

	public static int generateDigit(SecureRandom sr) {
		return sr.nextInt(10);
	}
}
