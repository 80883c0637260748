/*
 * Declares the authentication event keys, each built as "auth." plus a suffix, and lists them as
 * log types. Display strings come from the inherited translator under the log-type prefix. No
 * object types are defined.
 */
package ir.galnemex.commons.event_logging.model.type_provider.impl;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;

import java.util.ArrayList;
import java.util.List;

public class AuthEventLogTypesProvider extends EventLogTypesProviderAndTranslator {
	public static final String GROUP_AUTH = "auth";
	/**
	 * The deprecated keys are still added by getLogTypes, so they keep getting a display string.
	 */
	public static final @Deprecated String LOGIN_SUCCESS = GROUP_AUTH + ".login_successfull";
	public static final @Deprecated String LOGIN_FAILURE = GROUP_AUTH + ".login_failed";
	public static final String LOGIN_EVENT = GROUP_AUTH + ".login";
	public static final String LOGOUT_EVENT = GROUP_AUTH + ".logout";

	@Override
	public List<EventLogType> getLogTypes() {
		List<EventLogType> output = new ArrayList<EventLogType>();
		// The list order follows these add calls; each call performs one translator lookup.
		output.add(createEventLogType(LOGIN_SUCCESS));
		output.add(createEventLogType(LOGIN_FAILURE));
		output.add(createEventLogType(LOGIN_EVENT));
		output.add(createEventLogType(LOGOUT_EVENT));
		return output;
	}

	@Override
	public List<EventLogObjectType> getLogObjectTypes() {
		// Returns null rather than an empty list, so a caller must check before iterating.
		return null;
	}
}
