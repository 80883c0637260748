/*
 * Holds the property key for the authentication profile and its two accepted values.
 * isValidAuthenticationProfile matches exactly, so null or differently cased values are rejected.
 */
package ir.galnemex.commons.spring.context;

import java.util.Arrays;

public class AuthenticationProfile {

	public static final String AUTHENTICATION_PROFILE = "authentication.profile";

	public static final String AUTHENTICATION_PROFILE__LOCAL = "auth-local";
	public static final String AUTHENTICATION_PROFILE__CAS = "auth-cas";

	private AuthenticationProfile() {
	}

	public static boolean isValidAuthenticationProfile(String profile) {
		return Arrays.asList(
				AUTHENTICATION_PROFILE__LOCAL, 
				AUTHENTICATION_PROFILE__CAS
			).contains(profile)
			;
	}

}
