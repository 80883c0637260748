/*
 * Issues SMS verification codes and checks them. Every send overload funnels into the
 * three-argument String version, which first records the token through VerificationCodeInstanceMgr
 * and then sends it. Validation is handed straight to that manager.
 */
package ir.galnemex.commons.user_verification.core;

import ir.galnemex.commons.user_verification.core.exception.SmsSendingProblemException;
import ir.galnemex.commons.user_verification.model.verification_code_instance.logic.VerificationCodeInstanceMgr;
import ir.galnemex.commons.user_verification.util.UserVerificationUtils;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UserSmsVerificationManager {
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, which the manager adds to the creation
	 * time to get the expiry.
	 */
	public static final long DEFAULT_TOKEN_EXPIRATION_LENGTH = 60 * 60 * 1000L;

	private static final transient Logger logger = Logger.getLogger(UserSmsVerificationManager.class);

	@Autowired
	private SmsManager smsManager;
	@Autowired
	private VerificationCodeInstanceMgr verificationCodeInstanceMgr;


	public void sendVerificationCode(String phoneNumber) throws SmsSendingProblemException {
		sendVerificationCode(phoneNumber, 5);
	}

	public void sendVerificationCode(String phoneNumber, int length) throws SmsSendingProblemException {
		sendVerificationCode(phoneNumber, length, DEFAULT_TOKEN_EXPIRATION_LENGTH);
	}

	public void sendVerificationCode(String phoneNumber, int length, long expirationLength) throws SmsSendingProblemException {
		String verificationCode = UserVerificationUtils.generateNumericVerificationCode(length);
		sendVerificationCode(phoneNumber, verificationCode, expirationLength);
	}

	public void sendVerificationCode(String phoneNumber, String token) throws SmsSendingProblemException {
		sendVerificationCode(phoneNumber, token, DEFAULT_TOKEN_EXPIRATION_LENGTH);
	}

	public void sendVerificationCode(String phoneNumber, String token, long expirationLength)
			throws SmsSendingProblemException {
		// Storing comes before sending. If the SMS then fails, earlier codes for this number are
		// already disabled and the new code stays stored as enabled.
		verificationCodeInstanceMgr.add(phoneNumber, token, expirationLength);
		smsManager.sendSms(phoneNumber, token);
		logger.debug("Token sent to the phoneNumber: " + phoneNumber);
	}

	public boolean isTokenValid(String phoneNumber, String token) {
		return verificationCodeInstanceMgr.isTokenValid(phoneNumber, token);
	}
}
