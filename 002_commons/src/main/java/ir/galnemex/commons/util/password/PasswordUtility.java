/*
 * Keeps an ordered list of Rule objects and runs them in turn against a candidate password. It
 * also offers static helpers that hash a password to hex text and compare the result with a stored
 * hash. Each instance starts with a NotEmptyPasswordRule, so the emptiness check precedes every
 * rule added later. Validation stops at the first rule that throws a PasswordException.
 */
package ir.galnemex.commons.util.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.security.crypto.codec.Hex;

public final class PasswordUtility {

	private static final HashAlgorithm DEFAULT_HASH_ALGORITHM = HashAlgorithm.SHA1;

	public PasswordUtility(){
		// Field initialisers run before this body, so the list already exists here and the empty
		// check becomes its first entry.
		rules.add(new NotEmptyPasswordRule());
	}

	private final List<Rule> rules = new LinkedList<Rule>();

	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// Adding Rules

	public void addRule(Rule rule) {
		rules.add(rule);
	}

	public void addLengthRule(int minLength, int maxLength) {
		rules.add(new LengthRule(minLength, maxLength));
	}

	public void addWhiteSpaceRule() {
		rules.add(new WhiteSpaceRule());
	}

	public void addPowerRule(Threshold threshold) {
		rules.add(new PowerRule(threshold));
	}

	public void addCheckOldPasswordRule(String userPassword, String oldPassword, HashAlgorithm algorithm) {
		rules.add(new CheckOldPasswordRule(userPassword, oldPassword, algorithm));
	}

	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// Validation
	public boolean validatePassword(String password) throws PasswordException {
		// Rules run in insertion order, and a rule reports failure by throwing. Reaching the
		// return therefore means every rule passed.
		for (Rule rule : rules) {
			rule.validate(password);
		}
		return true;
	}

	public static String hash(String password) {
		return hash(password, DEFAULT_HASH_ALGORITHM);
	}

	public static String hash(String password, HashAlgorithm hashAlgorithm) {
		try {
			// The enum's toString supplies the MessageDigest algorithm name; for example, SHA1
			// yields "SHA-1". An unknown name is rethrown as an unchecked RuntimeException.
			MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm
					.toString());
			// The password is turned into bytes with the platform default charset and digested,
			// and the digest bytes are written out as hex characters.
			return new String(Hex.encode(messageDigest.digest(password.getBytes())));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean diff(String password, String hashedPassword) {
		return diff(password, hashedPassword, DEFAULT_HASH_ALGORITHM);
	}

	public static boolean diff(String password, String hashedPassword,
			HashAlgorithm hashAlgorithm) {
		// Any null argument yields false instead of an exception.
		if (null == password || null == hashedPassword || null == hashAlgorithm)
			return false;

		return hash(password, hashAlgorithm).equals(hashedPassword);
	}
	
	/**
	 * Constants run from weakest to strongest. PowerRule compares them with compareTo, which
	 * relies on this declaration order.
	 */
	public enum Threshold {
		VERY_WEEK_PASSWORD,
		WEEK_PASSWORD,
		GOOD_PASSWORD, 
		STRONG_PASSWORD, 
		VERY_STRONG_PASSWORD;
	}

	public enum HashAlgorithm {
		SHA1 {
			@Override
			public String toString() {
				return "SHA-1";
			}
		},
		MD5 {
			@Override
			public String toString() {
				return "MD5";
			}
		},
		NONE {
			@Override
			public String toString() {
				return "NONE";
			}
		};
	}
}
