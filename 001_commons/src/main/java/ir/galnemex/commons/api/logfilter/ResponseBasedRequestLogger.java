/*
 * Defers logging until the response status is known. The request body is stored per thread when
 * the request entry arrives. Only if the status is in the allowed set are the request and response
 * lines written, together, to a log4j Logger at the configured level. Both calls for one request
 * must happen on the same thread, and the response call always clears the stored body.
 */
package ir.galnemex.commons.api.logfilter;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResponseBasedRequestLogger extends AbstractRequestLogger {
	private static final transient Logger LOGGER = Logger.getLogger(ResponseBasedRequestLogger.class);

	protected Logger logger;
	protected Level level;
	protected Collection<Integer> allowedStatusCodes;
	private final ThreadLocal<byte[]> requestBody = new ThreadLocal<byte[]>();

	public ResponseBasedRequestLogger(Collection<Integer> statusCodes) {
		this(LOGGER, Level.INFO, statusCodes);
	}

	public ResponseBasedRequestLogger(Logger logger, Level level, Collection<Integer> statusCodes) {
		this.logger = logger;
		this.level = level;
		allowedStatusCodes = statusCodes;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setLevel(Level logLevel) {
		this.level = logLevel;
	}

	@Override
	protected void write(String log) {
		this.logger.log(level, log);
	}

	@Override
	public boolean writeRequestLog(MultiReadHttpServletRequest request, String username, byte[] requestBody) {
		this.requestBody.set(requestBody);
		return true;
	}

	@Override
	public boolean writeResponseLog(MultiReadHttpServletRequest request, String username, int responseStatus, byte[] responseBody, Exception ex) {
		byte[] body = requestBody.get();
		requestBody.remove();
		// A skipped request is noted at debug level on the configured logger, not at the chosen
		// level.
		if (!shouldLog(request, responseStatus)) {
			logger.debug("skipped logging request with response status: " + responseStatus);
			return false;
		}
		super.writeRequestLog(request, username, body);
		return super.writeResponseLog(request, username, responseStatus, responseBody, ex);
	}

	/**
	 * With BadRequestLogger's default set, status 404 is written and status 200 is skipped.
	 */
	protected boolean shouldLog(MultiReadHttpServletRequest multiReadRequest, int responseStatus) {
		return allowedStatusCodes.contains(responseStatus);
	}

	@Override
	public void destroy() {
	}
}
