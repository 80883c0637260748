/*
 * Servlet filter that wraps each request in a MultiReadHttpServletRequest and each response in a
 * LoggingResponseWrapper. The response wrapper holds a buffer whose bytes are logged as the
 * response body. When the subclass's shouldLog allows it, the user and a size-capped textual
 * request body go to every registered RequestLogger before the chain runs. The status, the
 * buffered body and any thrown exception go to them after it. An exception from the chain is held
 * until the response entry is written and then rethrown. destroy releases each logger.
 */
package ir.galnemex.commons.api.logfilter;

import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.string.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRequestLoggerFilter implements Filter {
	private static final transient Logger logger = Logger.getLogger(AbstractRequestLoggerFilter.class);

	public static final String USER_ANONYMOUS = "ANONYMOUS";
	/**
	 * Textual request bodies longer than this many bytes are truncated before they reach the
	 * loggers.
	 */
	private static final int MAX_REQUEST_BODY_SIZE = 300;

	@Autowired
	private ExecutionContextHolder executionContextHolder;
	/**
	 * Loggers are called in this collection's iteration order in both the request phase and the
	 * response phase.
	 */
	private Collection<RequestLogger> requestLoggers;

	public void setRequestLoggers(Collection<RequestLogger> requestLoggers) {
		this.requestLoggers = requestLoggers;
	}

	public void setRequestLogger(RequestLogger requestLogger) {
		// Replaces any previously set collection with a new one-element list rather than adding to
		// it.
		requestLoggers = new ArrayList<RequestLogger>();
		requestLoggers.add(requestLogger);
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		logger.debug("initialized.");
	}

	@Override
	public void destroy() {
		for (RequestLogger requestLogger : SimpleJava.wrapNotNull(requestLoggers)) {
			// Null entries are skipped when releasing the loggers.
			if (requestLogger != null) {
				requestLogger.destroy();
			}
		}
		logger.debug("destroyed.");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// This one wrapper is used for the shouldLog check, body reading, the chain, and both log
		// calls.
		MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest((HttpServletRequest) request);
		boolean logFlag = shouldLog(multiReadRequest);

		// When logging is off no buffer is created, and the response wrapper receives null.
		ByteArrayOutputStream baos = logFlag ? new ByteArrayOutputStream() : null;
		LoggingResponseWrapper responseWrapper = new LoggingResponseWrapper((HttpServletResponse) response, baos);

		// Stays null for unlogged requests. It is resolved once so the request and response
		// entries share the same user.
		String username = null;
		if (logFlag) {
			username = getUsername(multiReadRequest);
			byte[] body = getRequestBytes(multiReadRequest);
			writeRequest(multiReadRequest, username, body);
		}

		Exception ex = null;
		// Catching every Exception lets the response entry, stack trace included, be written
		// before the failure propagates.
		try {
			chain.doFilter(multiReadRequest, responseWrapper);
		}
		catch (Exception exp) {
			ex = exp;
		}

		if (logFlag) {
			int responseStatus = responseWrapper.getStatus();
			byte[] responseBody = baos.toByteArray();
			IOUtils.closeQuietly(baos);
			writeResponse(multiReadRequest, username, ex, responseStatus, responseBody);
		}

		// The original exception object is rethrown. Since chain.doFilter declares only
		// IOException and ServletException, these three checks with RuntimeException cover what it
		// can throw.
		if (ex != null) {
			if (ex instanceof ServletException) {
				throw (ServletException) ex;
			}
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
		}
	}

	protected void writeRequest(MultiReadHttpServletRequest multiReadRequest, String username, byte[] body) {
		for (RequestLogger requestLogger : SimpleJava.wrapNotNull(requestLoggers)) {
			// Each logger can decline a request for itself, on top of the filter-wide shouldLog
			// check.
			if (requestLogger.shouldLog(multiReadRequest)) {
				requestLogger.writeRequestLog(multiReadRequest, username, body);
			}
		}
	}

	protected void writeResponse(MultiReadHttpServletRequest multiReadRequest, String username, Exception ex, int responseStatus, byte[] responseBody) {
		for (RequestLogger requestLogger : SimpleJava.wrapNotNull(requestLoggers)) {
			if (requestLogger.shouldLog(multiReadRequest)) {
				requestLogger.writeResponseLog(multiReadRequest, username, responseStatus, responseBody, ex);
			}
		}
	}

	protected abstract boolean shouldLog(MultiReadHttpServletRequest request);

	/**
	 * Reads the whole input stream, but keeps the bytes only for JSON or text content types. Any
	 * other type, or a read error, yields null. For example, a 1000-byte JSON body is passed to
	 * ByteUtils.truncate with a limit of 300.
	 */
	private byte[] getRequestBytes(HttpServletRequest request) {
		byte[] body = null;
		byte[] tempBody = null;
		try {
			tempBody = IOUtils.toByteArray(request.getInputStream());

			// only textual bodies are kept for logging
			String contentType = request.getContentType();
			if (contentType != null) {
				contentType = contentType.toLowerCase();
				// Uses contains on the lower-cased type, so a value like Text/Plain;charset=UTF-8
				// still matches.
				if (contentType.contains("application/json") || contentType.contains("text/")) {
					body = tempBody;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (body != null && body.length > MAX_REQUEST_BODY_SIZE) {
			return ByteUtils.truncate(body, MAX_REQUEST_BODY_SIZE);
		}
		return body;
	}

	protected String getUsername(HttpServletRequest request) {
		// The user comes from the current execution context, not from the request argument. A null
		// name is logged as ANONYMOUS.
		String username = executionContextHolder.getCurrentExecutionContext().getUsername();
		if (username == null) {
			username = USER_ANONYMOUS;
		}
		return username;
	}
}
