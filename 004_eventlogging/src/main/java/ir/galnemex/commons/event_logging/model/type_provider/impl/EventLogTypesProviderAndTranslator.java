/*
 * Base for providers that build type entries whose display string is an i18n message found by
 * prefix plus key. Subclasses call createEventLogType or createEventLogObjectType, which delegate
 * to translate with the matching prefix. The translator is injected by Spring, so instances must
 * be Spring-managed beans; otherwise the field stays null.
 */
package ir.galnemex.commons.event_logging.model.type_provider.impl;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogTypeProvider;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;

public abstract class EventLogTypesProviderAndTranslator implements EventLogTypeProvider {
	private static final transient Logger logger = Logger.getLogger(EventLogTypesProviderAndTranslator.class);

	public static final String EVENTLOG_TYPE_DEFAULT_I18N_PREFIX = "eventLog.logType.";
	public static final String EVENTLOG_OBJECT_TYPE_DEFAULT_I18N_PREFIX = "eventLog.objectType.";

	@Autowired
	private MessageTranslator mt;

	/**
	 * For example, "auth.logout" is looked up as "eventLog.logType.auth.logout".
	 */
	protected String translateLogType(String type_key) {
		return translate(type_key, EVENTLOG_TYPE_DEFAULT_I18N_PREFIX);
	}

	protected String translateObjectType(String type_key) {
		String keyPrefix = EVENTLOG_OBJECT_TYPE_DEFAULT_I18N_PREFIX;
		return translate(type_key, keyPrefix);
	}

	protected String translate(String type_key, String keyPrefix) {
		String key = keyPrefix + type_key;
		// The full prefixed key is the fallback, so a missing message yields
		// "eventLog.logType.auth.logout" rather than null.
		String message = key;
		try {
			message = mt.getMessage(key);
		} catch (NoSuchMessageException e) {
			logger.debug("No message found for Log type: '" + type_key + "' with I18N key:'" + key + "'");
		}
		return message;
	}

	protected EventLogType createEventLogType(String key) {
		return new EventLogType(key, translateLogType(key));
	}

	protected EventLogObjectType createEventLogObjectType(String key) {
		return new EventLogObjectType(key, translateObjectType(key));
	}

	@Override
	public abstract List<EventLogType> getLogTypes();

	@Override
	public abstract List<EventLogObjectType> getLogObjectTypes();

}
