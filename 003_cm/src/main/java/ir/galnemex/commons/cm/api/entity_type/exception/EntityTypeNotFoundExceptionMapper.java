/*
 * Turns an EntityTypeNotFoundException thrown by a JAX-RS resource into an empty 404 response,
 * after logging it through the shared ResponseExceptionMapper.
 */
package ir.galnemex.commons.cm.api.entity_type.exception;

import ir.galnemex.commons.api.exception_mapper.ResponseExceptionMapper;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class EntityTypeNotFoundExceptionMapper implements ExceptionMapper<EntityTypeNotFoundException> {

    public EntityTypeNotFoundExceptionMapper() {
    }

    @Override
    public Response toResponse(EntityTypeNotFoundException e) {
        ResponseExceptionMapper.logException(e);
        // The response carries no body, so the exception message is only logged and never reaches
        // the client.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

}
