/*
 * Prepares a Spring environment before its context loads any beans. It appends the classpath file
 * config.properties, may put an external properties file first, and then reads three settings:
 * execution type, environment mode and authentication profile. Any of the three that is missing
 * gets a default, added as a last-place source, and the three values become the active profiles.
 * Sources earlier in the list win, so the external file overrides everything and config.properties
 * overrides the defaults. The three lookups run after both files are added, so values set in those
 * files are seen.
 */
package ir.galnemex.commons.spring.context;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePropertySource;

public class ApplicationContextInitializer_Config implements
		ApplicationContextInitializer<ConfigurableApplicationContext> {
	
	private static final transient Logger logger = Logger.getLogger(ApplicationContextInitializer_Config.class);
	
	/**
	 * Key whose value is the name of a second property, and that second property holds a file
	 * path. Finding the file takes two lookups.
	 */
	private static final String KEY_FOR_ENV_VAR_NAME = "config.environmentVariableName";

	/**
	 * The source goes in front of every existing source, so its keys take precedence over all of
	 * them. An unreadable resource is only logged and skipped, so startup carries on without it.
	 */
	protected static void addFirst(MutablePropertySources propertySources, Resource resource) {
		try {
			propertySources.addFirst(new ResourcePropertySource(resource));
		} catch (IOException e) {
			logger.error("Could not read the resource "+resource, e);
		}
	}

	/**
	 * Same as addFirst, but the source goes at the end, so any source already present overrides
	 * its keys.
	 */
	protected static void addLast(MutablePropertySources propertySources, Resource resource) {
		try {
			propertySources.addLast(new ResourcePropertySource(resource));
		} catch (IOException e) {
			logger.error("Could not read the resource "+resource, e);
		}
	}

	/**
	 * Example: if config.environmentVariableName is APP_CONF and APP_CONF holds a file path, that
	 * file is read and placed first. If either property is absent, nothing is added and the method
	 * only logs.
	 */
	protected void addEnvConfig(ConfigurableEnvironment environment) {
		// load config using value of the environment-variable whose name is set using the following key of environment
	    if (environment.containsProperty(KEY_FOR_ENV_VAR_NAME)) {
	    	String envVarName = environment.getProperty(KEY_FOR_ENV_VAR_NAME);
	    	logger.info("value of '"+KEY_FOR_ENV_VAR_NAME+"' is set to '"+envVarName+"'");
	    	if (environment.containsProperty(envVarName)) {
				String configLocation = environment.getProperty(envVarName);
		    	logger.info("value of '"+envVarName+"' is set to '"+configLocation+"'");
	    		addFirst(environment.getPropertySources(), new FileSystemResource(configLocation));
		    } else {
		    	logger.info("no setting for '"+envVarName+"'");
		    }
	    } else {
	    	logger.info("no setting for '"+KEY_FOR_ENV_VAR_NAME+"'");
	    }
	}

	/**
	 * An invalid value is only warned about and still returned, so it becomes an active profile as
	 * it is. Only an absent key gets the default cli, which is also added as a last-place source
	 * so later lookups of the key find it.
	 */
	protected String configExecutionType(ConfigurableEnvironment environment, MutablePropertySources propertySources) {
		String executionType;
		// Execution-Type
		if (environment.containsProperty(ExecutionType.EXECUTION_TYPE)) {
			executionType = environment.getProperty(ExecutionType.EXECUTION_TYPE);
			// check if this value (from environment) is valid in this class?
			if (ExecutionType.isValidExecutionType(executionType)) {
				logger.info("value of '"+ExecutionType.EXECUTION_TYPE+"' is set to '" + executionType +"'");
			} else {
				logger.warn("invalid value of '"+ExecutionType.EXECUTION_TYPE +"': '"+executionType+"'", new Exception());
			}
		} else {
			// set default value
			executionType = ExecutionType.EXECUTION_TYPE__CLI;
			logger.info("setting '"+ExecutionType.EXECUTION_TYPE +"' to '"+executionType+"'");
			propertySources.addLast(new SinglePropertySource("defaultParamForExecutionType", ExecutionType.EXECUTION_TYPE, executionType));
		}
		return executionType;
	}

	/**
	 * Same pattern as configExecutionType: an invalid mode is warned about but returned, and an
	 * absent one defaults to dev.
	 */
	protected String configEnvironmentMode(ConfigurableEnvironment environment, MutablePropertySources propertySources) {
		String environmentMode;
		// Environment-Mode
		if (environment.containsProperty(EnvironmentMode.ENVIRONMENT_MODE)) {
			environmentMode = environment.getProperty(EnvironmentMode.ENVIRONMENT_MODE);
			// check if this value (from environment) is valid in this class?
			if (EnvironmentMode.isValidEnvironmentMode(environmentMode)) {
				logger.info("value of '"+EnvironmentMode.ENVIRONMENT_MODE +"' is set to '"+environmentMode+"'");
			} else {
				logger.warn("invalid value of '"+EnvironmentMode.ENVIRONMENT_MODE +"': '"+environmentMode+"'", new Exception());
			}
		} else {
			// set default value
			environmentMode = EnvironmentMode.ENVIRONMENT_MODE__DEV;
			logger.info("setting '"+EnvironmentMode.ENVIRONMENT_MODE +"' to '"+environmentMode+"'");
			propertySources.addLast(new SinglePropertySource("defaultParamForEnvironmentMode", EnvironmentMode.ENVIRONMENT_MODE, environmentMode));
		}
		return environmentMode;
	}

	/**
	 * Same pattern again, with auth-local as the default when the key is absent.
	 */
	protected String configAuthenticationProfile(ConfigurableEnvironment environment,
			MutablePropertySources propertySources) {
		String authenticationProfile;
		// Authentication Profile
		if (environment.containsProperty(AuthenticationProfile.AUTHENTICATION_PROFILE)) {
			authenticationProfile = environment.getProperty(AuthenticationProfile.AUTHENTICATION_PROFILE);
			// check if this value (from environment) is valid in this class?
			if (AuthenticationProfile.isValidAuthenticationProfile(authenticationProfile)) {
				logger.info("value of '"+AuthenticationProfile.AUTHENTICATION_PROFILE +"' is set to '"+authenticationProfile+"'");
			} else {
				logger.warn("invalid value of '"+AuthenticationProfile.AUTHENTICATION_PROFILE +"': '"+authenticationProfile+"'", new Exception());
			}
		} else {
			// set default value
			authenticationProfile = AuthenticationProfile.AUTHENTICATION_PROFILE__LOCAL;
			logger.info("setting '"+AuthenticationProfile.AUTHENTICATION_PROFILE +"' to '"+authenticationProfile+"'");
			propertySources.addLast(new SinglePropertySource("defaultParamForAuthenticationProfile", AuthenticationProfile.AUTHENTICATION_PROFILE, authenticationProfile));
		}
		return authenticationProfile;
	}

	@Override
	public void initialize(ConfigurableApplicationContext context) {
		ConfigurableEnvironment environment = context.getEnvironment();
		MutablePropertySources propertySources = environment.getPropertySources();

		// le't say that application-related properties will get loaded from
		// "config.properties" (from within classpath)
		addLast(propertySources, new ClassPathResource("/config.properties"));

		// Runs after config.properties is added, so the pointer key itself may be set in that
		// file.
		addEnvConfig(environment);

		String executionType = configExecutionType(environment, propertySources);

		String environmentMode = configEnvironmentMode(environment, propertySources);

		String authenticationProfile = configAuthenticationProfile(environment, propertySources);

		// Setting active-profiles
		environment.setActiveProfiles(
				executionType,
				environmentMode, 
				authenticationProfile
		);
	}
}
