/*
 * Builds password utilities from rules and checks passwords against them. validatePassword returns
 * true or throws a PasswordException whose message names the broken rule. check turns either
 * outcome into a string so tests can compare results directly.
 */
package ir.galnemex.commons.util.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.galnemex.commons.util.password.PasswordUtility.HashAlgorithm;
import ir.galnemex.commons.util.password.PasswordUtility.Threshold;

import org.junit.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class PasswordUtilityTest {

	private static String check(PasswordUtility utility, String password) {
		try {
			utility.validatePassword(password);
			return "OK";
		} catch (PasswordException e) {
			return e.getMessage();
		}
	}

	/**
	 * Rules are added in this order: length 8 to 16, no whitespace, strength, then old password.
	 * The typed old password is checked against a BCrypt hash of "Old-pass1".
	 */
	private static PasswordUtility changePasswordRules(String typedOldPassword) {
		BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();
		PasswordUtility utility = new PasswordUtility();
		utility.addLengthRule(8, 16);
		utility.addWhiteSpaceRule();
		utility.addPowerRule(Threshold.GOOD_PASSWORD);
		utility.addCheckOldPasswordRule(typedOldPassword, encoder.encode("Old-pass1"), encoder);
		return utility;
	}

	@Test
	public void newPasswordPassesAllRulesOfAPasswordChange() throws PasswordException {
		assertTrue(changePasswordRules("Old-pass1").validatePassword("Tr0ub4dor&3"));
	}

	@Test
	public void firstBrokenRuleNamesTheReason() {
		PasswordUtility utility = changePasswordRules("Old-pass1");
		// Each case passes every earlier rule and breaks only the named one: 4 characters is too
		// short, 22 too long, and "password" has 8 characters and no space but is weak.
		assertEquals("PASSWORD_IS_EMPTY", check(utility, ""));
		assertEquals("PASSWORD_IS_TOO_SHORT", check(utility, "qW3!"));
		assertEquals("PASSWORD_IS_TOO_LONG", check(utility, "Tr0ub4dor&3Tr0ub4dor&3"));
		assertEquals("PASSWORD_CONTAIN_WHITESPACE_CHARACTERS", check(utility, "Tr0ub 4dor&3"));
		assertEquals("PASSWORD_IS_WEAK", check(utility, "password"));
		// The new password is valid here; only the typed old password differs, by the case of its
		// first letter.
		assertEquals("OLD_PASSWORD_IS_NOT_CORRECT", check(changePasswordRules("old-pass1"), "Tr0ub4dor&3"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void oldPasswordChecksWithoutEncoderOrWithTheDeprecatedHashes() {
		PasswordUtility plain = new PasswordUtility();
		// With a null encoder, the typed and stored values are compared as given; the new password
		// "x" is checked by no other rule.
		plain.addCheckOldPasswordRule("secret", "secret", (org.springframework.security.crypto.password.PasswordEncoder) null);
		assertEquals("OK", check(plain, "x"));

		// The lowercase hex SHA-1 digest of "abc".
		assertEquals("a9d6c8324dd7c13bf798e82164c14c0bfe27f39f", PasswordUtility.hash("abc"));
		PasswordUtility sha1 = new PasswordUtility();
		sha1.addCheckOldPasswordRule(PasswordUtility.hash("abc"), "abc", HashAlgorithm.SHA1);
		assertEquals("OK", check(sha1, "x"));
		PasswordUtility md5 = new PasswordUtility();
		md5.addCheckOldPasswordRule(PasswordUtility.hash("abc"), "abc", HashAlgorithm.MD5);
		// The same two strings pass under SHA1 and fail under MD5, so the chosen algorithm decides
		// the outcome.
		assertEquals("OLD_PASSWORD_IS_NOT_CORRECT", check(md5, "x"));
	}

}
