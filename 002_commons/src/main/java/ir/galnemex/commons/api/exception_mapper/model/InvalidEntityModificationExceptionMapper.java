/*
 * JAX-RS provider that maps InvalidEntityModificationException to HTTP 400 Bad Request after
 * logging it through ResponseExceptionMapper.
 */
package ir.galnemex.commons.api.exception_mapper.model;

import ir.galnemex.commons.api.exception_mapper.ResponseExceptionMapper;
import ir.galnemex.commons.model.InvalidEntityModificationException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InvalidEntityModificationExceptionMapper
        implements ExceptionMapper<InvalidEntityModificationException> {
    @Override
    public Response toResponse(InvalidEntityModificationException e) {
        ResponseExceptionMapper.logException(e);
        // An invalid modification is reported as a client input error with an empty body, unlike
        // the illegal-modification case, which yields 403.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
