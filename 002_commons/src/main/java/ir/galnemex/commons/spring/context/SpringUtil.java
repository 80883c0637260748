/*
 * Reads string properties from an ApplicationContext, turning a missing key into
 * IllegalArgumentException. It also gives a cache base class that parses such properties as long
 * expressions.
 */
package ir.galnemex.commons.spring.context;

import ir.galnemex.commons.util.cache.AbstractHashMapCachedFunction;
import ir.galnemex.commons.util.string.LongExpressionParser;

import org.springframework.context.ApplicationContext;

public class SpringUtil {
	
	/**
	 * Spring's getRequiredProperty throws IllegalStateException for an absent key. That is
	 * rewrapped so callers get an argument error naming the key, with the original kept as cause.
	 */
	public static String getRequiredStringProperty(ApplicationContext applicationContext, String key) {
		try {
			return applicationContext.getEnvironment().getRequiredProperty(key, String.class);
		} catch(IllegalStateException e) {
			throw new IllegalArgumentException(
				String.format("[%s] key not found in given ApplicationContext properties!", key)
				, e
			);
		}
	}
	
	/**
	 * Subclasses supply only the context. getResult reads the required string and parses it with
	 * LongExpressionParser, rethrowing parse errors as IllegalArgumentException.
	 */
	public static abstract class LongPropertyCachedFunction extends AbstractHashMapCachedFunction<String, Long> {

		abstract public ApplicationContext getApplicationContext();
		
		@Override
		protected Long getResult(String key) {
			String exp = getRequiredStringProperty(getApplicationContext(), key);
			try {
				return LongExpressionParser.parseLong(exp);
			} catch (LongExpressionParser.ParseException e) {
				throw new IllegalArgumentException("Bad long-value expression", e);
			}
		}
	}

}
