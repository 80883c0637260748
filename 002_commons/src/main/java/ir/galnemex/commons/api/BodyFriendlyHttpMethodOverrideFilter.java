/*
 * Lets a POST request act as another HTTP method named in the X-HTTP-Method-Override header or the
 * _method query parameter, and keeps its body readable afterwards. The config bit mask decides
 * which of the two sources are read; it is built from Source values given directly, or parsed from
 * the ServerProperties.HTTP_METHOD_OVERRIDE property that enableFor sets. As a pre-matching
 * filter, filter runs before resource matching, so the new method decides which resource method is
 * chosen. When the method changes and a body exists, filter saves the body bytes in a request
 * property, and extractBody later turns those bytes into a DTO.
 */
package ir.galnemex.commons.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Priority;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.glassfish.jersey.internal.util.Tokenizer;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.HttpMethodOverrideFilter;
import org.glassfish.jersey.server.internal.LocalizationMessages;

/**
 * Similar to {@link HttpMethodOverrideFilter} but keeps the request entity available after overriding the method.
 * 
 */
@PreMatching
@Priority(3050)
public class BodyFriendlyHttpMethodOverrideFilter extends HttpMethodOverrideFilter {
	
	/** key for storing entity of the request as a byte array in its {@linkplain ContainerRequestContext#getProperty(String) property} map. */
	public static final String REQUEST_PROPERTY_KEY_FOR_ENTITY = "entity";
	private static final transient Logger logger = Logger.getLogger(BodyFriendlyHttpMethodOverrideFilter.class);
	
	/**
	 * Bit mask of Source flags; getParamValue reads a source only if its flag is set here.
	 */
	final int config;
	
	/**
	 * Registers the filter class and stores the sources as the override property, which the
	 * Configuration constructor then reads through parseConfig.
	 */
	public static void enableFor(final ResourceConfig resourceConfig, final Source... sources) {
		resourceConfig.registerClasses(BodyFriendlyHttpMethodOverrideFilter.class);
		resourceConfig.property(ServerProperties.HTTP_METHOD_OVERRIDE, sources);
	}
	
	public BodyFriendlyHttpMethodOverrideFilter(@Context final Configuration configuration) {
		this(parseConfig(configuration.getProperty(ServerProperties.HTTP_METHOD_OVERRIDE)));
	}
	
	public BodyFriendlyHttpMethodOverrideFilter(final Source... sources) {
		super(new Source[0]);
		int i = 0;
		for (final Source s : sources) {
			if (s != null) {
				i |= s.getFlag();
			}
		}
		// Null entries are skipped, and if nothing usable remains the mask defaults to HEADER plus
		// QUERY. So no sources, or only invalid tokens, enable both, while {QUERY} alone makes the
		// header ignored.
		config = i == 0 ? (Source.HEADER.getFlag() | Source.QUERY.getFlag()) : i;
	}
	
	private static Source[] parseConfig(final Object config) {
		if (config == null) {
			return new Source[0];
		}
		if (config instanceof Source[]) {
			return (Source[]) config;
		}
		if (config instanceof Source) {
			return new Source[] { (Source) config };
		}
		final String[] tokens;
		if (config instanceof String) {
			// Splits on spaces, commas, semicolons and newlines, so "HEADER, QUERY" gives two
			// tokens.
			tokens = Tokenizer.tokenize((String) config, " ,;\n");
		} else if (config instanceof String[]) {
			tokens = Tokenizer.tokenize((String[]) config, " ,;\n");
		} else {
			return new Source[0];
		}
		final Source[] result = new Source[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			try {
				result[i] = Source.valueOf(tokens[i]);
			} catch (final IllegalArgumentException iae) {
				logger.warn(LocalizationMessages.INVALID_CONFIG_PROPERTY_VALUE(ServerProperties.HTTP_METHOD_OVERRIDE, tokens[i]), iae);
			}
		}
		return result;
	}
	
	private String getParamValue(final Source source, final MultivaluedMap<String, String> paramsMap, final String paramName) {
		// Returns null when the source is disabled or the parameter is absent or blank. Otherwise
		// it returns the trimmed value upper-cased with the English locale, so " patch " becomes
		// "PATCH".
		final String value = source.isPresentIn(config) ? paramsMap.getFirst(paramName) : null;
		if (value == null) {
			return null;
		}
		final String trimmedValue = value.trim();
		if (trimmedValue.length() == 0) {
			return null;
		}
		return trimmedValue.toUpperCase(Locale.ENGLISH);
	}
	
	private static final int ZERO = 0;
	private static final String POST_METHOD = "POST";
	
	@Override
	public void filter(final ContainerRequestContext request) {
		if (!POST_METHOD.equalsIgnoreCase(request.getMethod())) {
			return;
		}
		
		final String vndMip = getParamValue(Source.HEADER, request.getHeaders(), "X-HTTP-Method-Override");
		final String qmip = getParamValue(Source.QUERY, request.getUriInfo().getQueryParameters(), "_method");
		final String methodToSet;
		if (vndMip == null) {
			methodToSet = qmip;
		} else {
			// When both sources are given they must agree after normalising: header "put" with
			// _method=PUT passes as PUT, while header PUT with _method=DELETE is rejected with
			// 400.
			if (qmip != null && !qmip.equals(vndMip)) {
				throw new BadRequestException();
			} else {
				methodToSet = vndMip;
			}
		}
		if (methodToSet != null) {
			request.setMethod(methodToSet);
			
			if (request.hasEntity()) {
				// Read once into bytes and saved under the property key; these bytes are what
				// extractBody parses. Non-POST requests, and requests whose method was not
				// changed, never get the property.
				final byte[] entity = ((ContainerRequest) request).readEntity(byte[].class);
				request.setProperty(REQUEST_PROPERTY_KEY_FOR_ENTITY, entity);
			}
		}
	}
	
	private static ObjectMapper objectMapper = ObjectMapperProvider.getObjectMapper();
	
	/**
	 * @param request
	 * @param dtoClass
	 *            class for the dto object used to extract data from request body {@code byte[]}.
	 * @return a {@code DTO} object constructed from the used data in the request body. {@code null} if no body is available.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T extractBody(final ContainerRequestContext request, final Class<T> dtoClass) {
		// Returns null when no override happened or the request had no body; malformed JSON
		// becomes a ResponseException carrying a bare 400 response.
		final byte[] entity = (byte[]) request.getProperty(REQUEST_PROPERTY_KEY_FOR_ENTITY);
		if (entity == null) {
			return null;
		}
		try {
			return objectMapper.readValue(entity, dtoClass);
		} catch (final IOException e) {
			logger.debug("", e);
			throw new ResponseException(Response.status(Response.Status.BAD_REQUEST).build(), e);
		}
	}
}
