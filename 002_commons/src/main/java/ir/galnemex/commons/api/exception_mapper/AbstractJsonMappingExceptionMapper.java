/*
 * Shared base for mappers that turn Jackson mapping errors into HTTP 400 responses. It logs the
 * error's reference path at debug level and names the first offending field in a small JSON body.
 */
package ir.galnemex.commons.api.exception_mapper;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public abstract class AbstractJsonMappingExceptionMapper {

	private static final transient Logger logger = Logger
			.getLogger(AbstractJsonMappingExceptionMapper.class);

	protected Response toResponse(JsonMappingException e, String errorType) {
		List<JsonMappingException.Reference> path = e.getPath();
		if (logger.isDebugEnabled()) {
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("Bad inputs:\n");
			for (JsonMappingException.Reference reference : path) {
				logMessage.append("\tindex: " + reference.getIndex() + ", "
						+ "fieldName: " + reference.getFieldName() + ", "
						+ "from: " + reference.getFrom() + "\n");
			}
			logger.debug(logMessage.toString(), e);
		}
		// An empty path leaves this empty, so the response is a 400 with an empty body.
		String message = "";
		if (!path.isEmpty()) {
			String firstFieldName = path.get(0).getFieldName();
			if (firstFieldName != null) {
				// the field name comes from the request body, so escape it for JSON
				firstFieldName = new String(JsonStringEncoder.getInstance()
						.quoteAsString(firstFieldName));
			}
			// For example, errorType "Invalid Format" with first field price gives { "type":
			// "Invalid Format","field": "price"}; a null field name is concatenated as the text
			// null.
			message = "{ \"type\": \"" + errorType + "\"," + "\"field\": \""
					+ firstFieldName + "\"" + "}";
		}
		return Response.status(Response.Status.BAD_REQUEST).entity(message)
				.build();
	}

}
