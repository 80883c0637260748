/*
 * Turns an InconsistenceEntityVersionException thrown by a JAX-RS resource into an HTTP 409
 * Conflict response, registered through @Provider.
 */
package ir.galnemex.commons.cm.api.entity_instance.exception;

import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InconsistenceEntityVersionExceptionMapper
implements ExceptionMapper<InconsistenceEntityVersionException> {

    @Override
    public Response toResponse(InconsistenceEntityVersionException exception) {
        // The response has no body, so the exception message is not sent to the client.
        return Response.status(Response.Status.CONFLICT).build();
    }
}
