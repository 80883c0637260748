/*
 * Maps Jackson's UnrecognizedPropertyException, raised for a JSON property the target type does
 * not accept, to a 400 response tagged Unrecognized Property that names the first field in the
 * path.
 */
package ir.galnemex.commons.api.exception_mapper;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UnrecognizedPropertyExceptionMapper extends AbstractJsonMappingExceptionMapper implements ExceptionMapper<UnrecognizedPropertyException> {

	@Override
	public Response toResponse(UnrecognizedPropertyException e) {
		return toResponse(e, "Unrecognized Property");
	}


}
