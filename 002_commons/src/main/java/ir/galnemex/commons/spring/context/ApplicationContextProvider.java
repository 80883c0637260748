/*
 * Gives static access to one lazily obtained Spring context, cached in a volatile field. It reuses
 * a context stored in ApplicationContextHolder if there is one, and otherwise builds one from an
 * XML location with a given initializer. Callers without config details use
 * getInitializedApplicationContext, which fails until a context exists; the property helpers and
 * the execution-context lookup all go through it. destroyTheApplicationContext closes the context
 * and clears both this field and the holder, so the next request starts from scratch.
 */
package ir.galnemex.commons.spring.context;

import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.util.cache.CachedFunction;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * A ApplicationContextProvider for providing (creating or web-based) the ApplicationContext.
 * 
 */
public class ApplicationContextProvider {
	
	private static final transient Logger logger = Logger.getLogger(ApplicationContextProvider.class);
	
	/**
	 * The initializer runs before load and refresh so that its property sources and active
	 * profiles are in place when the XML definitions are read and the beans are created.
	 */
	private static ConfigurableApplicationContext createCoreApplicationContext(String coreConfig, ApplicationContextInitializer<ConfigurableApplicationContext> applicationContextInitializer) {
		if (logger.isDebugEnabled()) {
			logger.debug("creating application context with coreConfig="+coreConfig);
		}
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		applicationContextInitializer.initialize(context);
		context.load(coreConfig);
		context.refresh();
		return context;
	}
	private static ApplicationContext createCliApplicationContext(String coreConfig, ApplicationContextInitializer<ConfigurableApplicationContext> applicationContextInitializer) {
		ConfigurableApplicationContext coreApplicationContext = createCoreApplicationContext(coreConfig, applicationContextInitializer);
		// Asks the JVM to close this context when it shuts down.
		coreApplicationContext.registerShutdownHook();
		return coreApplicationContext;
	}

	/**
	 * Volatile so that the unsynchronized reads in the getters see a reference that was written
	 * under the class lock.
	 */
	private static volatile ApplicationContext applicationContext = null;

	/**
	 * Does nothing if a context is already cached. Unlike getApplicationContext, it never consults
	 * ApplicationContextHolder first.
	 */
	synchronized public static void initializeCliApplicationContext(String coreConfig, ApplicationContextInitializer<ConfigurableApplicationContext> applicationContextInitializer) {
		if (applicationContext == null) {
			applicationContext = createCliApplicationContext(coreConfig, applicationContextInitializer);
		}
	}

	/**
	 * Rechecks under the lock, because another thread may have set the field after the caller's
	 * unlocked read. A context held by ApplicationContextHolder is preferred over building a new
	 * one.
	 */
	synchronized private static void initApplicationContext_syn(String coreConfig, ApplicationContextInitializer<ConfigurableApplicationContext> applicationContextInitializer) {
		if (applicationContext == null) {
			applicationContext = ApplicationContextHolder.getApplicationContext();
			if (applicationContext == null) {
				initializeCliApplicationContext(coreConfig, applicationContextInitializer);
			}
		}
	}

	/**
	 * Unlike the variant with parameters, this one cannot build a context, so it throws when
	 * neither this class nor the holder has one.
	 */
	synchronized private static void initApplicationContext_syn() {
		if (applicationContext == null) {
			applicationContext = ApplicationContextHolder.getApplicationContext();
			if (applicationContext == null) {
				throw new IllegalStateException("The applicationContext is not initialized yet.");
			}
		}
	}

	private ApplicationContextProvider() {
	}

	public static ApplicationContext getApplicationContext(String coreConfig, ApplicationContextInitializer<ConfigurableApplicationContext> applicationContextInitializer) {
		// Reads the volatile field once into a local, so the null check and the return see the
		// same reference on the fast path.
		ApplicationContext context = ApplicationContextProvider.applicationContext;
		if (context == null) {
			initApplicationContext_syn(coreConfig, applicationContextInitializer);
			context = ApplicationContextProvider.applicationContext;
		}
		return context;
	}

	public static ApplicationContext getInitializedApplicationContext() {
		if (ApplicationContextProvider.applicationContext == null) {
			initApplicationContext_syn();
		}
		return ApplicationContextProvider.applicationContext;
	}

	/**
	 * If only the holder has a context, it is adopted first and then closed. Either way, both
	 * references are cleared after a successful close.
	 */
	public static void destroyTheApplicationContext() {
		if (ApplicationContextProvider.applicationContext == null) {
			ApplicationContextProvider.applicationContext = ApplicationContextHolder.getApplicationContext();
		}
		if (ApplicationContextProvider.applicationContext == null) {
			// must first initialize application-context, in order to have something to be destroyed...
			throw new IllegalStateException("The applicationContext is not initialized yet.");
		}

		try {
			((Closeable) applicationContext).close();
		} catch (IOException e) {
			throw new IllegalStateException("Could not successfully close the application context.", e);
		}

		ApplicationContextHolder.clearApplicationContext();
		ApplicationContextProvider.applicationContext = null; // NOSONAR
	}

	public static boolean hasProperty(String key) {
		return getInitializedApplicationContext().getEnvironment().containsProperty(key);
	}
	/**
	 * A missing key comes back as IllegalArgumentException from SpringUtil.
	 */
	public static String getProperty(String key) {
		return SpringUtil.getRequiredStringProperty(getInitializedApplicationContext(), key);
	}
	/**
	 * The anonymous subclass looks the context up each time it is asked, not when this field is
	 * created, so no context has to exist when the class loads.
	 */
	private static CachedFunction<String, Long> longPropertyCache = new SpringUtil.LongPropertyCachedFunction(){
		@Override
		public ApplicationContext getApplicationContext() {
			return ApplicationContextProvider.getInitializedApplicationContext();
		}
	};
	/**
	 * A missing key or an expression the parser rejects surfaces as IllegalArgumentException.
	 */
	public static long getPropertyAsLongExpression(String key) {
		return longPropertyCache.get(key);
	}

	/**
	 * Only an absent key gives the default. A present value other than true, in any letter case,
	 * yields false.
	 */
	public static boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		String exp = getInitializedApplicationContext().getEnvironment().getProperty(key, String.class);
		return (exp == null) ? defaultValue : Boolean.valueOf(exp);
	}

	/**
	 * Looks up the holder bean by type in the current context on every call.
	 */
	private static ExecutionContextHolder getExecutionContextHolder() {
		return getInitializedApplicationContext().getBean(ExecutionContextHolder.class);
	}
	public static ExecutionContext getExecutionContext() {
		return getExecutionContextHolder().getCurrentExecutionContext();
	}

}
