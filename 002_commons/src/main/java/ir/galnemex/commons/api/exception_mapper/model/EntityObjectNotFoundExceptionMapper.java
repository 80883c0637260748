/*
 * JAX-RS provider that logs an EntityObjectNotFoundException through ResponseExceptionMapper and
 * answers with HTTP 404 Not Found.
 */
package ir.galnemex.commons.api.exception_mapper.model;

import ir.galnemex.commons.api.exception_mapper.ResponseExceptionMapper;
import ir.galnemex.commons.model.EntityObjectNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class EntityObjectNotFoundExceptionMapper
        implements ExceptionMapper<EntityObjectNotFoundException> {
    @Override
    public Response toResponse(EntityObjectNotFoundException e) {
        ResponseExceptionMapper.logException(e);
        // Only the status is sent; the response has no body.
        return Response.status(Response.Status.NOT_FOUND).build();
    }
}
