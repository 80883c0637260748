package ir.galnemex.commons.spring.context;

import ir.galnemex.commons.util.cache.AbstractHashMapCachedFunction;
import ir.galnemex.commons.util.string.LongExpressionParser;

import org.springframework.context.ApplicationContext;

public class SpringUtil {

	public static <T> T getProperty(ApplicationContext applicationContext, String key, Class<T> targetType,
			T defaultValue) {
		return applicationContext.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	/**
	 * Gets specified property from associated {@link ApplicationContext}.
	 * Conversion and placeholder business is handled by {@link Environment}
	 * interface of {@link ApplicationContext}. This method throws descriptive
	 * {@link IllegalArgumentException} when property is not found
	 * 
	 * @param applicationContext
	 * @param key
	 * @param valueType type of property.
	 * @return property value
	 * @throws IllegalArgumentException
	 *             when property could not be found.
	 */
	public static <T> T getRequiredProperty(ApplicationContext applicationContext, String key, Class<T> valueType)
			throws IllegalArgumentException {
		try {
			return applicationContext.getEnvironment().getRequiredProperty(key, valueType);
		} catch (IllegalStateException e) {
			throw new IllegalArgumentException(
					String.format("[%s] key not found in given ApplicationContext properties!", key), e);
		}
	}

	/**
	 * equivalent to {@code getRequiredProperty(applicationContext, key,
	 * String.class)}
	 */
	public static String getRequiredStringProperty(ApplicationContext applicationContext, String key) {
		return getRequiredProperty(applicationContext, key, String.class);
	}

	public static Long getLongExpressionProperty(ApplicationContext applicationContext, String key, Long defaultValue) {
		String propertyAsString = getProperty(applicationContext, key, String.class, null);
		if (propertyAsString == null)
			return defaultValue;
		try {
			return LongExpressionParser.parseLong(propertyAsString);
		} catch (LongExpressionParser.ParseException e) {
			throw new IllegalArgumentException("Bad long-value expression", e);
		}
	}

	/**
	 * Searches in given applicationContext for a {@link Long} property, parses
	 * the {@link String} property as a {@link LongExpressionParser
	 * long-expression}.
	 */
	public static Long getRequiredLongExpressionProperty(ApplicationContext applicationContext, String key) {
		String exp = getRequiredProperty(applicationContext, key, String.class);
		try {
			return LongExpressionParser.parseLong(exp);
		} catch (ir.galnemex.commons.util.string.LongExpressionParser.ParseException e) {
			throw new IllegalArgumentException("Bad long-value expression", e);
		}
	}

	/**
	 * a {@link HashMap} based caching function that returns {@link Long} value
	 * stored for any key property in association application context.
	 */
	public static abstract class LongPropertyCachedFunction extends AbstractHashMapCachedFunction<String, Long> {

		public abstract ApplicationContext getApplicationContext();

		@Override
		protected Long getResult(String key) {
			return SpringUtil.getRequiredLongExpressionProperty(getApplicationContext(), key);
		}
	}

}
