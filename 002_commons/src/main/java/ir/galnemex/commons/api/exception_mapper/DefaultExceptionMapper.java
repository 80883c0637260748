package ir.galnemex.commons.api.exception_mapper;

import java.util.Random;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.spi.ExtendedExceptionMapper;

@Provider
public class DefaultExceptionMapper implements
		ExtendedExceptionMapper<Throwable> {

	private static final transient Logger logger = Logger.getLogger(DefaultExceptionMapper.class);
	
	private static Random rand = new Random();

	@Override
	public Response toResponse(Throwable e) {
		// The 0–9999 number ties the logged stack trace to the response body. It can repeat across
		// errors.
		String errorHashCode = String.valueOf(rand.nextInt(10000));
		logger.error("HashCode: __" + errorHashCode + "__", e);
		
		String message = "{ \"hashCode\": \"" + errorHashCode + "\"" + "}";
		
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
	}

	@Override
	public boolean isMappable(Throwable e) {
		// Returning false skips this mapper, so web application exceptions keep their own status
		// instead of becoming 500.
		if (e instanceof WebApplicationException) {
			// web application exceptions (including client errors) are not mapped here
			return false;
		}
		return true;
	}

}
