/*
 * Rewrites a POST request's HTTP method from an override header or query parameter before Jersey
 * matches resources, and when it does, stores the body as bytes in a request property. Which
 * sources count is a bit set built once in the constructor, from explicit Source values or from
 * the property that enableFor writes. The static extractBody later maps the stored bytes to a DTO
 * with the shared Jackson mapper.
 */
package ir.galnemex.commons.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Priority;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.glassfish.jersey.internal.util.Tokenizer;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.internal.LocalizationMessages;

/**
 * Pre-matching lets the new method take part in choosing the resource method; request filters with
 * lower priority values run before this one.
 */
@PreMatching
@Priority(Priorities.HEADER_DECORATOR + 50)
// Method override filter that keeps the POST body as a request property, so it can still be read after the method changed.
public class BodyFriendlyHttpMethodOverrideFilter extends HttpMethodOverrideFilter {

	public static final String REQUEST_PROPERTY_KEY_FOR_ENTITY = "entity";
	
	private final static transient Logger logger = Logger.getLogger(BodyFriendlyHttpMethodOverrideFilter.class);
	
    /**
     * Jersey then builds the filter through the Configuration constructor, which reads these
     * sources back from the property.
     */
    public static void enableFor(ResourceConfig rc, Source... sources) {
        rc.registerClasses(BodyFriendlyHttpMethodOverrideFilter.class);
        rc.property(ServerProperties.HTTP_METHOD_OVERRIDE, sources);
    }
	
	final int config;
	private static final int ZERO = 0;
	private static final String POST_METHOD = "POST";

	public BodyFriendlyHttpMethodOverrideFilter(@Context Configuration rc) {
		this(BodyFriendlyHttpMethodOverrideFilter.parseConfig(rc.getProperty(ServerProperties.HTTP_METHOD_OVERRIDE)));
	}

	public BodyFriendlyHttpMethodOverrideFilter(Source... sources) {
		int flags = ZERO;
		for (Source source : sources) {
			if (source != null) {
				flags = (flags | source.getFlag());
			}
		}
		if (flags == ZERO) {
			// default: both header and query sources
			flags = 3;
		}
		this.config = flags;
	}

	/**
	 * Accepts a Source array, one Source, or strings split on spaces, commas, semicolons or
	 * newlines; any other type yields no sources. A token that is not a Source name is logged and
	 * leaves a null slot, which the constructor skips.
	 */
	private static Source[] parseConfig(Object config) {
		if (config == null) {
			return new Source[0];
		} else {
			if (config instanceof Source[]) {
				return (Source[]) ((Source[]) config);
			} else if (config instanceof Source) {
				return new Source[] { (Source) config };
			} else {
				String[] stringValues;
				if (config instanceof String) {
					stringValues = Tokenizer.tokenize((String) config, " ,;\n");
				} else {
					if (!(config instanceof String[])) {
						return new Source[0];
					}

					stringValues = Tokenizer.tokenize((String[]) ((String[]) config), " ,;\n");
				}

				Source[] result = new Source[stringValues.length];

				for (int i = 0; i < stringValues.length; ++i) {
					try {
						result[i] = Source.valueOf(stringValues[i]);
					} catch (IllegalArgumentException e) {
						logger.warn(LocalizationMessages.INVALID_CONFIG_PROPERTY_VALUE(ServerProperties.HTTP_METHOD_OVERRIDE, stringValues[i]), e);
					}
				}

				return result;
			}
		}
	}

	/**
	 * Gives null if the source is off, or the value is absent or blank; otherwise the trimmed
	 * upper-case value, so " put " becomes "PUT".
	 */
	private String getParamValue(Source source, MultivaluedMap<String, String> paramsMap, String paramName) {
		String value = source.isPresentIn(this.config) ? (String) paramsMap.getFirst(paramName) : null;
		if (value == null) {
			return null;
		} else {
			value = value.trim();
			return value.length() == 0 ? null : value.toUpperCase(Locale.ENGLISH);
		}
	}

	@Override
	public void filter(ContainerRequestContext request) {
		if (!POST_METHOD.equalsIgnoreCase(request.getMethod())) {
			return;
		}
		String method = getParamValue(Source.HEADER, request.getHeaders(), "X-HTTP-Method-Override");

		String paramValue = getParamValue(Source.QUERY, request.getUriInfo().getQueryParameters(), "_method");
		
		// The header wins; a query value is used alone or must match it, so header PUT with
		// _method=delete compares DELETE to PUT and fails with 400.
		if (method == null) {
			method = paramValue;
		} else if (paramValue != null && !paramValue.equals(method)) {
			throw new BadRequestException();
		}

		if (method != null) {
			request.setMethod(method);
            // The body is read once as raw bytes and kept under the "entity" property, so code
            // handling the new method can parse it through extractBody.
            if (request.hasEntity()) {
                byte[] entityByteArray = ((ContainerRequest) request).readEntity(byte[].class);
                request.setProperty(REQUEST_PROPERTY_KEY_FOR_ENTITY, entityByteArray);
            }
		}
	}
	
	private static ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
	
	/**
	 * Returns null when nothing was stored, because no override happened or there was no body;
	 * bytes Jackson cannot map to dtoClass give a 400 ResponseException with the parse error as
	 * cause.
	 */
	public static <T> T extractBody(ContainerRequestContext request, Class<T> dtoClass){
        	byte[] entityByteArray = (byte[])request.getProperty(BodyFriendlyHttpMethodOverrideFilter.REQUEST_PROPERTY_KEY_FOR_ENTITY);
        	if(entityByteArray == null){
        		return null;
        	}
        	try{
        		return objectMapper.readValue(entityByteArray, dtoClass);
        	} catch (IOException e) {
        		logger.debug("", e);
        		throw ResponseException.createWithStatus_BadRequest(e);
        	}
	}

}
