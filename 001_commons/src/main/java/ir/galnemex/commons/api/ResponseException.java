/*
 * Wraps a ready JAX-RS Response in an unchecked exception so code can abort with a chosen HTTP
 * result and whoever catches it reads getResponse. Four constructors mirror RuntimeException's
 * message and cause forms; the static create methods just call them, and the createWithStatus
 * families first build the Response from an int, Status or StatusType code, with an entity only in
 * the Status forms. The _BadRequest, _Forbidden and _NotFound shortcuts fix the status to 400, 403
 * and 404 and pass their other arguments on unchanged.
 */
package ir.galnemex.commons.api;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;

public class ResponseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once per instance and never replaced; it is whatever the caller passed, including null.
	 */
	private final Response response;

	public Response getResponse() {
		return response;
	}

	public ResponseException(Response response) {
		this.response = response;
	}

	/**
	 * With only a cause, RuntimeException uses the cause's toString as the message.
	 */
	public ResponseException(Response response, Throwable cause) {
		super(cause);
		this.response = response;
	}

	public ResponseException(Response response, String message) {
		super(message);
		this.response = response;
	}

	public ResponseException(Response response, String message, Throwable cause) {
		super(message, cause);
		this.response = response;
	}

	public static ResponseException create(Response response) {
		return new ResponseException(response);
	}

	public static ResponseException create(Response response, Throwable cause) {
		return new ResponseException(response, cause);
	}

	public static ResponseException create(Response response, String message) {
		return new ResponseException(response, message);
	}

	public static ResponseException create(Response response, String message, Throwable cause) {
		return new ResponseException(response, message, cause);
	}

	/**
	 * Response.status(int) rejects codes outside 100 to 599 with IllegalArgumentException, so that
	 * error is thrown here and no ResponseException is created.
	 */
	public static ResponseException createWithStatus(int status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(int status, Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	public static ResponseException createWithStatus(int status, String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(int status, String message, Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	public static ResponseException createWithStatus(Status status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(Status status, Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	public static ResponseException createWithStatus(Status status, String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(Status status, String message, Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	/**
	 * A StatusType can carry a custom code and reason phrase that is not one of the Status
	 * constants.
	 */
	public static ResponseException createWithStatus(StatusType status) {
		return create(Response.status(status).build());
	}

	public static ResponseException createWithStatus(StatusType status, Throwable cause) {
		return create(Response.status(status).build(), cause);
	}

	public static ResponseException createWithStatus(StatusType status, String message) {
		return create(Response.status(status).build(), message);
	}

	public static ResponseException createWithStatus(StatusType status, String message, Throwable cause) {
		return create(Response.status(status).build(), message, cause);
	}

	/**
	 * Only these Status overloads attach an entity, which the built Response carries as its body,
	 * such as an error DTO.
	 */
	public static ResponseException createWithStatus(Status status, Object entity) {
		return create(Response.status(status).entity(entity).build());
	}

	public static ResponseException createWithStatus(Status status, Object entity, Throwable cause) {
		return create(Response.status(status).entity(entity).build(), cause);
	}

	/**
	 * Java picks the most specific overload, so a String second argument goes to
	 * createWithStatus(Status, String) as a message, not to this entity form; cast it to Object to
	 * send text as the body.
	 */
	public static ResponseException createWithStatus(Status status, Object entity, String message) {
		return create(Response.status(status).entity(entity).build(), message);
	}

	public static ResponseException createWithStatus(Status status, Object entity, String message, Throwable cause) {
		return create(Response.status(status).entity(entity).build(), message, cause);
	}
	
	public static ResponseException createWithStatus_BadRequest() {
		return createWithStatus(Status.BAD_REQUEST);
	}

	/**
	 * Called with a String, the (String message) overload is chosen instead, and with a Throwable,
	 * the (Throwable cause) one.
	 */
	public static ResponseException createWithStatus_BadRequest(Object entity) {
		return createWithStatus(Status.BAD_REQUEST, entity);
	}

	public static ResponseException createWithStatus_BadRequest(Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, cause);
	}

	public static ResponseException createWithStatus_BadRequest(Object entity, Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, entity, cause);
	}

	public static ResponseException createWithStatus_BadRequest(String message) {
		return createWithStatus(Status.BAD_REQUEST, message);
	}

	public static ResponseException createWithStatus_BadRequest(Object entity, String message) {
		return createWithStatus(Status.BAD_REQUEST, entity, message);
	}

	public static ResponseException createWithStatus_BadRequest(String message, Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, message, cause);
	}

	/**
	 * Every shortcut takes its arguments as entity, then message, then cause, matching
	 * createWithStatus.
	 */
	public static ResponseException createWithStatus_BadRequest(Object entity, String message, Throwable cause) {
		return createWithStatus(Status.BAD_REQUEST, entity, message, cause);
	}

	public static ResponseException createWithStatus_Forbidden() {
		return createWithStatus(Status.FORBIDDEN);
	}

	/**
	 * The Forbidden shortcuts forward to the same Status overloads as the BadRequest ones, with
	 * only the status changed to 403.
	 */
	public static ResponseException createWithStatus_Forbidden(Object entity) {
		return createWithStatus(Status.FORBIDDEN, entity);
	}

	public static ResponseException createWithStatus_Forbidden(Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, cause);
	}

	public static ResponseException createWithStatus_Forbidden(Object entity, Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, entity, cause);
	}

	public static ResponseException createWithStatus_Forbidden(String message) {
		return createWithStatus(Status.FORBIDDEN, message);
	}

	public static ResponseException createWithStatus_Forbidden(Object entity, String message) {
		return createWithStatus(Status.FORBIDDEN, entity, message);
	}

	public static ResponseException createWithStatus_Forbidden(String message, Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, message, cause);
	}

	public static ResponseException createWithStatus_Forbidden(Object entity, String message, Throwable cause) {
		return createWithStatus(Status.FORBIDDEN, entity, message, cause);
	}

	public static ResponseException createWithStatus_NotFound() {
		return createWithStatus(Status.NOT_FOUND);
	}

	/**
	 * As with the other families, a String argument here goes to the message overload rather than
	 * becoming the entity.
	 */
	public static ResponseException createWithStatus_NotFound(Object entity) {
		return createWithStatus(Status.NOT_FOUND, entity);
	}

	public static ResponseException createWithStatus_NotFound(Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, cause);
	}

	public static ResponseException createWithStatus_NotFound(Object entity, Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, entity, cause);
	}

	public static ResponseException createWithStatus_NotFound(String message) {
		return createWithStatus(Status.NOT_FOUND, message);
	}

	public static ResponseException createWithStatus_NotFound(Object entity, String message) {
		return createWithStatus(Status.NOT_FOUND, entity, message);
	}

	public static ResponseException createWithStatus_NotFound(String message, Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, message, cause);
	}

	/**
	 * The 404 response holds only the status and entity; message and cause stay on the exception
	 * itself.
	 */
	public static ResponseException createWithStatus_NotFound(Object entity, String message, Throwable cause) {
		return createWithStatus(Status.NOT_FOUND, entity, message, cause);
	}

}
