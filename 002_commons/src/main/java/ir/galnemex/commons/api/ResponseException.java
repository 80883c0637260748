/*
 * Unchecked exception that carries a prebuilt JAX-RS Response alongside the usual message and
 * cause, so code can abort with a specific HTTP result. The constructors only store the response,
 * and the static create methods mirror them. createWithStatus builds a status-only response from
 * an int, a Status or a StatusType. The _BadRequest, _Forbidden and _NotFound shortcuts fix the
 * status to 400, 403 and 404 through createWithStatus.
 */
package ir.galnemex.commons.api;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

/**
 * runtime exceptions representing jax-rs responses.
 * 
 */
public class ResponseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Stored as given without a null check, so getResponse returns null when a caller passed null.
	 */
	private final Response response;

	public Response getResponse() {
		return response;
	}

	public ResponseException(final Response response) {
		super();
		this.response = response;
	}

	public ResponseException(final Response response, final Throwable cause) {
		super(cause);
		this.response = response;
	}

	/**
	 * The message only becomes the exception's own message; it is not written into the carried
	 * response.
	 */
	public ResponseException(final Response response, final String message) {
		super(message);
		this.response = response;
	}

	public ResponseException(final Response response, final String message, final Throwable cause) {
		super(message, cause);
		this.response = response;
	}

	public static ResponseException create(final Response response) {
		return new ResponseException(response);
	}

	public static ResponseException create(final Response response, final Throwable cause) {
		return new ResponseException(response, cause);
	}

	public static ResponseException create(final Response response, final String message) {
		return new ResponseException(response, message);
	}

	public static ResponseException create(final Response response, final String message, final Throwable cause) {
		return new ResponseException(response, message, cause);
	}

	/**
	 * Builds a response with this status and no entity. The JAX-RS Response.status(int) rejects
	 * codes outside 100 to 599 with IllegalArgumentException, so createWithStatus(700) throws
	 * before any ResponseException is made.
	 */
	public static ResponseException createWithStatus(final int status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(final int status, final Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	/**
	 * Here too the message stays on the exception, so a 409 built with "duplicate" still sends a
	 * response with no body.
	 */
	public static ResponseException createWithStatus(final int status, final String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(final int status, final String message, final Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	public static ResponseException createWithStatus(final Status status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(final Status status, final Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	public static ResponseException createWithStatus(final Status status, final String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(final Status status, final String message, final Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	/**
	 * Accepts any StatusType, so a custom code with its own reason phrase can be carried, not just
	 * the Status constants.
	 */
	public static ResponseException createWithStatus(final StatusType status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(final StatusType status, final Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	public static ResponseException createWithStatus(final StatusType status, final String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(final StatusType status, final String message, final Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	/**
	 * Same as createWithStatus(Status.BAD_REQUEST): a bodiless 400 response.
	 */
	public static ResponseException createWithStatus_BadRequest() {
		return createWithStatus(Status.BAD_REQUEST);
	}

	public static ResponseException createWithStatus_BadRequest(final Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, cause);
	}

	public static ResponseException createWithStatus_BadRequest(final String message) {
		return createWithStatus(Status.BAD_REQUEST, message);
	}

	public static ResponseException createWithStatus_BadRequest(final String message, final Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, message, cause);
	}

	/**
	 * Bodiless 403 response; the Forbidden overloads pass cause and message through unchanged.
	 */
	public static ResponseException createWithStatus_Forbidden() {
		return createWithStatus(Status.FORBIDDEN);
	}

	public static ResponseException createWithStatus_Forbidden(final Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, cause);
	}

	public static ResponseException createWithStatus_Forbidden(final String message) {
		return createWithStatus(Status.FORBIDDEN, message);
	}

	public static ResponseException createWithStatus_Forbidden(final String message, final Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, message, cause);
	}

	/**
	 * Bodiless 404 response. Like every factory here it returns the exception rather than throwing
	 * it, so callers write throw createWithStatus_NotFound().
	 */
	public static ResponseException createWithStatus_NotFound() {
		return createWithStatus(Status.NOT_FOUND);
	}

	public static ResponseException createWithStatus_NotFound(final Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, cause);
	}

	public static ResponseException createWithStatus_NotFound(final String message) {
		return createWithStatus(Status.NOT_FOUND, message);
	}

	public static ResponseException createWithStatus_NotFound(final String message, final Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, message, cause);
	}
}
