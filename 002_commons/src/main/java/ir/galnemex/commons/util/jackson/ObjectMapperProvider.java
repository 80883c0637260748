package ir.galnemex.commons.util.jackson;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The shared Jackson mappers: the strict one, also handed to Jersey for the JSON bodies of the REST
 * API, and a forgiving one that ignores properties the target class doesn't have. A transient field
 * keeps its property, getter included, out of JSON in both.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

	private static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);

	private static final ObjectMapper forgivingObjectMapper = new ObjectMapper()
			.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public static ObjectMapper getForgivingObjectMapper() {
		return forgivingObjectMapper;
	}

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return objectMapper;
	}

}
