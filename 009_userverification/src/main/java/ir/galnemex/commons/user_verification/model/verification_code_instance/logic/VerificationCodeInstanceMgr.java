/*
 * Before saving a new code, add disables every earlier record for the phone. isTokenValid accepts
 * a token only when an enabled record exists and has not expired. The DAO is fetched from the
 * Spring context on each call.
 */
package ir.galnemex.commons.user_verification.model.verification_code_instance.logic;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.user_verification.model.verification_code_instance.VerificationCodeInstance;
import ir.galnemex.commons.user_verification.model.verification_code_instance.dao.VerificationCodeInstanceDAO;

import java.util.Date;

public class VerificationCodeInstanceMgr {
	public static VerificationCodeInstanceMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(VerificationCodeInstanceMgr.class);
	}

	public VerificationCodeInstanceDAO getDAO() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(VerificationCodeInstanceDAO.class);
	}

	public void add(String phoneNumber, String token, long expirationLength) {
		getDAO().invalidateAll(phoneNumber);
		long creationDate = new Date().getTime();
		// Expiry is in absolute epoch milliseconds. For example, created at 1,000,000 with the
		// default 3,600,000 gives 4,600,000.
		long expirationDate = creationDate + expirationLength;
		VerificationCodeInstance verificationCodeInstance = new VerificationCodeInstance(phoneNumber, token, creationDate,
				expirationDate);
		getDAO().save(verificationCodeInstance);
	}

	public boolean isTokenValid(String phoneNumber, String token) {
		VerificationCodeInstance vci = this.getDAO().getByPhoneNumberAndTokenAndEnabled(phoneNumber, token);

		if (vci == null) return false;

		long nowEpoch = new Date().getTime();
		long expirationDateEpoch = vci.getExpirationDate();

		// A zero expiry, as on a record read back without an expiration, counts as invalid.
		if (expirationDateEpoch == 0) return false;

		// A token is still valid at exactly its expiry millisecond; only an expiry strictly
		// earlier than now rejects it.
		if (expirationDateEpoch < nowEpoch) return false;

		return true;
	}

	public void invalidateAll(String phoneNumber) {
		this.getDAO().invalidateAll(phoneNumber);
	}

	public void invalidate(String phoneNumber, String token) {
		this.getDAO().invalidate(phoneNumber, token);
	}
}
