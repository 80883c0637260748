package ir.galnemex.commons.util.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.password.PasswordEncoder;

public final class PasswordUtility {

	public PasswordUtility(){
		rules.add(new NotEmptyPasswordRule());
	}

	private final List<Rule> rules = new LinkedList<>();

	public enum Threshold{
		VERY_WEAK_PASSWORD,WEAK_PASSWORD,GOOD_PASSWORD,STRONG_PASSWORD,VERY_STRONG_PASSWORD
	}

	@Deprecated
	public enum HashAlgorithm{
		SHA1{
			@Override
			public String toString(){
				return "SHA-1";
			}
		},
		MD5{
			@Override
			public String toString(){
				return "MD5";
			}
		},
		NONE{
			@Override
			public String toString(){
				return "NONE";
			}
		};
	}

	@Deprecated
	private static final HashAlgorithm DEFAULT_HASH_ALGORITHM = HashAlgorithm.SHA1;

	/**
	 * This method adds rules to rule list.
	 * @param rule rules
	 */
	public void addRule(final Rule rule){
		rules.add(rule);
	}

	/**
	 * This methods adds length rules.
	 * @param minLength minimum length
	 * @param maxLength maximum length
	 */
	public void addLengthRule(final int minLength, final int maxLength){
		rules.add(new LengthRule(minLength, maxLength));
	}

	/**
	 * This methods adds white space rule.
	 */
	public void addWhiteSpaceRule(){
		rules.add(new WhiteSpaceRule());
	}

	/**
	 * This method adds power of password rule.
	 * @param threshold password threshold
	 */
	public void addPowerRule(final Threshold threshold){
		rules.add(new PowerRule(threshold));
	}

	/**
	 * This method adds check old password rule.
	 * @param userPassword user password
	 * @param oldPassword old password
	 * @param algorithm hash algorithm
	 * @Deprecated You should move os SpringSecurity and use addCheckOldPasswordRule in PasswordUtility with another signature.
	 */
	@Deprecated
	public void addCheckOldPasswordRule(final String userPassword, final String oldPassword, final HashAlgorithm algorithm){

		rules.add(new CheckOldPasswordRule(userPassword, oldPassword, algorithm));
	}

	/**
	 * This method adds check old password rule.
	 * @param rawPassword raw password
	 * @param encodedPassword encoded password
	 * @param passwordEncoder password encoder
	 */
	public void addCheckOldPasswordRule(final String rawPassword, final String encodedPassword,
										final PasswordEncoder passwordEncoder){
		rules.add(new SecureCheckOldPasswordRule(rawPassword, encodedPassword, passwordEncoder));
	}

	/**
	 * This methods validates password.
	 * @param password validated password
	 * @return true if all rules pass
	 * @throws PasswordException if a rule fails
	 */
	public boolean validatePassword(final String password) throws PasswordException {

		for (Rule rule: rules){
			rule.validate(password);
		}
		return true;
	}

	/**
	 * This method hashes given password by default algorithm that is specified in DEFAULT_HASH_ALGORITHM
	 * @param password validated password
	 * @return hashed password
	 */
	@Deprecated
	public static String hash(final String password){
		return hash(password, DEFAULT_HASH_ALGORITHM);
	}

	/**
	 * This method hashes given password by given algorithm.
	 * @param password validated password
	 * @param hashAlgorithm given algorithm
	 * @return hashed password
	 */
	@Deprecated
	public static String hash(final String password, final HashAlgorithm hashAlgorithm){
		final MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(hashAlgorithm.toString());
			return new String(Hex.encode(messageDigest.digest(password.getBytes())));
		}catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method will return true if given password is same to hashed password.
	 * @param password validated password
	 * @param hashedPassword hashed password
	 * @return true if the password matches the hashed password
	 */
	@Deprecated
	public static boolean diff(final String password, final String hashedPassword){
		return diff(password, hashedPassword, DEFAULT_HASH_ALGORITHM);
	}

	/**
	 * This method will return true if given password is same to hashed password.
	 * @param password validated password
	 * @param hashedPassword hashed password
	 * @param hashAlgorithm password hash algorithm
	 * @return true if the password matches the hashed password
	 */
	@Deprecated
	public static boolean diff(final String password, final String hashedPassword, final HashAlgorithm hashAlgorithm){
		if (null != password && null != hashedPassword && null != hashAlgorithm)
		{
			return hash(password, hashAlgorithm).equals(hashedPassword);
		}
		return false;
	}
}
