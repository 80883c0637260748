/*
 * Jersey resource configuration that registers the Jackson object mapper provider and the method
 * override filter, and switches Jersey request tracing fully on or off from the
 * jersey.tracing.enabled setting.
 */
package ir.galnemex.commons.api;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.server.ResourceConfig;

public class RestApplication extends ResourceConfig {
	
	private static final transient Logger logger = Logger.getLogger(RestApplication.class);
	public static final String JERSEY_TRACING_ENABLED = "jersey.tracing.enabled";
	
	public RestApplication() {
		logger.debug("instanciating " + this.getClass().getSimpleName());
		register(JacksonObjectMapperProvider.class);
		register(BodyFriendlyHttpMethodOverrideFilter.class);
		// A missing setting counts as false, so tracing is OFF.
		property("jersey.config.server.tracing", ApplicationContextProvider.getPropertyAsBoolean(JERSEY_TRACING_ENABLED, false) ? "ALL" : "OFF");
	}
	
}
