/*
 * Response-based logger preset to record only requests that end with one of these client-error
 * statuses: 400, 401, 403, 404, 405, 406, 408, 410, 412, 415, 416 or 417.
 */
package ir.galnemex.commons.api.logfilter;

import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BadRequestLogger extends ResponseBasedRequestLogger {
	/**
	 * Used by the constructors that take no status list. A supplied collection replaces this set
	 * entirely, and the constructors without a Logger fall back to INFO level.
	 */
	private static final Collection<Integer> DEFAULT_STATUS_CODES = Arrays.asList(Status.BAD_REQUEST.getStatusCode(), Status.UNAUTHORIZED.getStatusCode(),
			Status.FORBIDDEN.getStatusCode(), Status.NOT_FOUND.getStatusCode(), Status.METHOD_NOT_ALLOWED.getStatusCode(),
			Status.NOT_ACCEPTABLE.getStatusCode(), Status.REQUEST_TIMEOUT.getStatusCode(), Status.GONE.getStatusCode(), Status.PRECONDITION_FAILED.getStatusCode(),
			Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode(), Status.REQUESTED_RANGE_NOT_SATISFIABLE.getStatusCode(), Status.EXPECTATION_FAILED.getStatusCode());

	public BadRequestLogger() {
		super(DEFAULT_STATUS_CODES);
	}

	public BadRequestLogger(Collection<Integer> statusCodes) {
		super(statusCodes);
	}

	public BadRequestLogger(Logger logger, Level level) {
		super(logger, level, DEFAULT_STATUS_CODES);
	}

	public BadRequestLogger(Logger logger, Level level, Collection<Integer> statusCodes) {
		super(logger, level, statusCodes);
	}
}
