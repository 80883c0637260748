/*
 * Keeps one Spring ApplicationContext in a static field so code outside Spring can read it. Spring
 * fills the field by calling setApplicationContext on a bean of this class, and
 * clearApplicationContext empties it again.
 */
package ir.galnemex.commons.spring.context;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextHolder implements ApplicationContextAware {
	
	private static final transient Logger logger = Logger.getLogger(ApplicationContextHolder.class);

	private static ApplicationContext applicationContext = null;

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Exception created at the last accepted set and never thrown. It is kept only so its stack
	 * trace can be logged if another context arrives later.
	 */
	private static Exception oldExceptionForStackTrace = null;

	synchronized public void setApplicationContext(ApplicationContext context) {
		if (context == null) {
			logger.warn("given context is null!");
			return;
		}
		if (applicationContext != null) {
			// a second context only gets logged (with both stack traces); the new one replaces the old
			logger.error("context (" + context + ") is given more than once!", new Exception());
			logger.error("previous context (" + applicationContext + ") was created with the following stackTrace:",
					oldExceptionForStackTrace);
		}
		oldExceptionForStackTrace = new Exception();
		applicationContext = context; // NOSONAR
	}

	public static void clearApplicationContext() {
		applicationContext = null; // NOSONAR
	}
}
