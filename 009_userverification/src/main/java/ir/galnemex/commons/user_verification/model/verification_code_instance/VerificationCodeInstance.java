package ir.galnemex.commons.user_verification.model.verification_code_instance;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VerificationCodeInstance {
	private String	phoneNumber;
	private String	token;
	private long	creationDate;
	private long	expirationDate;
	private boolean	enable;

	public VerificationCodeInstance() {
		super();
	}

	public VerificationCodeInstance(String phoneNubmer, String token, long creationDate, long expirationDate) {
		super();
		this.phoneNumber = phoneNubmer;
		this.token = token;
		this.creationDate = creationDate;
		this.expirationDate = expirationDate;
		this.setEnable(true);
	}

	/**
	 * @return the phoneNumber
	 */
	@JsonProperty
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * @return the token
	 */
	@JsonProperty
	public String getToken() {
		return token;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the creationDate
	 */
	@JsonProperty
	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * @param creationDate
	 *            the creationDate to set
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * @return the expirationDate
	 */
	@JsonProperty
	public long getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @param expirationDate
	 *            the expirationDate to set
	 */
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * @return the enable
	 */
	@JsonProperty
	public boolean isEnable() {
		return enable;
	}

	/**
	 * @param enable
	 *            the enable to set
	 */
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
