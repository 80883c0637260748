/*
 * JAX-RS provider that maps IllegalEntityModificationException to HTTP 403 Forbidden after logging
 * it through ResponseExceptionMapper.
 */
package ir.galnemex.commons.api.exception_mapper.model;

import ir.galnemex.commons.api.exception_mapper.ResponseExceptionMapper;
import ir.galnemex.commons.model.IllegalEntityModificationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class IllegalEntityModificationExceptionMapper
        implements ExceptionMapper<IllegalEntityModificationException> {
    @Override
    public Response toResponse(IllegalEntityModificationException e) {
        ResponseExceptionMapper.logException(e);
        // Only the status is set, so no message about the refused change reaches the client.
        return Response
                .status(Response.Status.FORBIDDEN).build();
    }
}
