/*
 * Maps Jackson's InvalidFormatException, raised for a value of the wrong form, to a 400 response
 * through the shared base, tagged Invalid Format.
 */
package ir.galnemex.commons.api.exception_mapper;

import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InvalidFormatExceptionMapper extends AbstractJsonMappingExceptionMapper implements ExceptionMapper<InvalidFormatException> {

	@Override
	public Response toResponse(InvalidFormatException e) {
		return toResponse(e, "Invalid Format");
	}


}
