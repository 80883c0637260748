/*
 * Sends one SMS through the SMS API client, reading the API key and the send mode from application
 * properties on every call, and rethrows the client's API or HTTP failure as the checked
 * SmsSendingProblemException.
 */
package ir.galnemex.commons.user_verification.core;

import com.kavenegar.sdk.KavenegarApi;
import com.kavenegar.sdk.excepctions.ApiException;
import com.kavenegar.sdk.excepctions.HttpException;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.user_verification.core.exception.SmsSendingProblemException;

public class SmsManager {

	public void sendSms(String phoneNumber, String text) throws SmsSendingProblemException {
		try {
			KavenegarApi api = new KavenegarApi(
					ApplicationContextProvider.getProperty("sms.remoteServiceApi.kaveNegar.key"));
			String useTemplate = ApplicationContextProvider.getProperty("sms.remoteServiceApi.kaveNegar.useTemplate");

			// Only the exact string "false" sends the text as a plain message; any other value,
			// including null, passes the text as the lookup token for the configured template.
			if ("false".equals(useTemplate)) {
				api.send("100000000", phoneNumber, text);
			} else {
				api.verifyLookup(phoneNumber, text,
						ApplicationContextProvider.getProperty("sms.remoteServiceApi.kaveNegar.template"));
			}
		} catch (ApiException | HttpException e) {
			throw new SmsSendingProblemException(e);
		}
	}
}
