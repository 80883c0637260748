/*
 * Turns Spring Security's AccessDeniedException into an empty 403 Forbidden response, logging the
 * exception at debug level through ResponseExceptionMapper's shared helper.
 */
package ir.galnemex.commons.api.exception_mapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.security.access.AccessDeniedException;

@Provider
public class SpringAccessDeniedExceptionMapper implements
		ExceptionMapper<AccessDeniedException> {

	@Override
	public Response toResponse(AccessDeniedException e) {
		ResponseExceptionMapper.logException(e);
		return Response.status(Response.Status.FORBIDDEN).build();
	}

}
