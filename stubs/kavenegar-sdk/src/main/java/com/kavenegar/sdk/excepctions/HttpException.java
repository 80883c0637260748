/*
 * Stand-in for the Kavenegar SMS SDK's HttpException: the service could not be reached (here: the
 * outbox folder could not be written).
 */
package com.kavenegar.sdk.excepctions;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
