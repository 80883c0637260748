/*
 * Exposes the commons Jackson ObjectMapper through this package.
 */
package ir.galnemex.commons.cm.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Provides {@link ObjectMapper} instances.
 *
 */
public class ObjectMapperProvider {

	public static ObjectMapper getObjectMapper() {
		return ir.galnemex.commons.util.jackson.ObjectMapperProvider.getObjectMapper();
	}

	/**
	 * Delegates to the same provider call as getObjectMapper, so it adds no leniency of its own.
	 */
	public static ObjectMapper getForgivingObjectMapper() {
		return ir.galnemex.commons.util.jackson.ObjectMapperProvider.getObjectMapper();
	}

}
