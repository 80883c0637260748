/*
 * JAX-RS provider that maps the model layer's AccessDeniedException to HTTP 403 Forbidden with an
 * empty body, logging it first.
 */
package ir.galnemex.commons.api.exception_mapper.model;

import ir.galnemex.commons.api.exception_mapper.ResponseExceptionMapper;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ModelAccessDeniedExceptionMapper
		implements ExceptionMapper<AccessDeniedException> {

	@Override
	public Response toResponse(AccessDeniedException e) {
		ResponseExceptionMapper.logException(e);
		// Only the status reaches the client.
		return Response
				.status(Response.Status.FORBIDDEN).build();
	}
}
