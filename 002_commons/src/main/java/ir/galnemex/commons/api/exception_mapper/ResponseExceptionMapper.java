/*
 * Lets a ResponseException carry its own HTTP response: the mapper returns that response unchanged
 * and logs its status at debug level. logException is a static debug-level helper that other
 * mappers also call.
 */
package ir.galnemex.commons.api.exception_mapper;

import ir.galnemex.commons.api.ResponseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class ResponseExceptionMapper implements
		ExceptionMapper<ResponseException> {

	private static final transient Logger logger = Logger
			.getLogger(ResponseExceptionMapper.class);

	@Override
	public Response toResponse(ResponseException e) {
		if (logger.isDebugEnabled()) {
			logger.debug("response status=" + e.getResponse().getStatus(), e);
		}
		return e.getResponse();
	}

	public static void logException(Exception e) {
		logger.debug("", e);
	}

}
