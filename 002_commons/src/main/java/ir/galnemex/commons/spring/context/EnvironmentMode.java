/*
 * Holds the environment-mode property key and its three accepted values, dev, prod and test.
 * isValidEnvironmentMode matches exactly, so null or differently cased values fail.
 */
package ir.galnemex.commons.spring.context;

import java.util.Arrays;

public class EnvironmentMode {

	public static final String ENVIRONMENT_MODE = "environment.mode";

	public static final String ENVIRONMENT_MODE__DEV = "dev";
	public static final String ENVIRONMENT_MODE__PROD = "prod";
	public static final String ENVIRONMENT_MODE__TEST = "test";

	private EnvironmentMode() {
	}

	public static boolean isValidEnvironmentMode(String mode) {
		return Arrays.asList(
				ENVIRONMENT_MODE__DEV, 
				ENVIRONMENT_MODE__PROD, 
				ENVIRONMENT_MODE__TEST
			).contains(mode)
			;
	}

}
