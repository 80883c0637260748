/*
 * Base type whose subclasses exchange JSON bodies both ways, via class-level JAX-RS media-type
 * annotations.
 */
package ir.galnemex.commons.api.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public abstract class AbstractJsonService {
}
