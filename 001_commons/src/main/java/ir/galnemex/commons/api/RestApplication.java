/*
 * Jersey application setup that registers ObjectMapperProvider and the body-keeping method
 * override filter, and turns request tracing fully on or off from a boolean property.
 */
package ir.galnemex.commons.api;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import org.apache.log4j.Logger;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

public class RestApplication extends ResourceConfig{
	
	private final static transient Logger logger = Logger.getLogger(RestApplication.class);
	
	public final static String JERSEY_TRACING_ENABLED = "jersey.tracing.enabled";
	
	public RestApplication() {
		logger.debug("instanciating " + this.getClass().getSimpleName());
		register(ObjectMapperProvider.class);	
		register(BodyFriendlyHttpMethodOverrideFilter.class);
		// The property defaults to false, giving "OFF"; true gives "ALL".
		property(ServerProperties.TRACING, ApplicationContextProvider.getPropertyAsBoolean(JERSEY_TRACING_ENABLED, false) ? "ALL" : "OFF");
	}

}
