/*
 * Stand-in for the Kavenegar SMS SDK's ApiException (the package name is spelled as the SDK
 * spells it): the service refused a request.
 */
package com.kavenegar.sdk.excepctions;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}
}
