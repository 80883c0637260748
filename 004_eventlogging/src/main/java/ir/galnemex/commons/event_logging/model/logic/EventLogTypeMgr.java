/*
 * Collects event-log types and event-log object types from every EventLogTypeProvider bean in the
 * initialized Spring context. Both methods look the beans up again on each call, so providers
 * registered later are included.
 */
package ir.galnemex.commons.event_logging.model.logic;

import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogTypeProvider;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventLogTypeMgr {

	public List<EventLogType> getLogTypes() {
		List<EventLogType> logTypes = new ArrayList<EventLogType>();
		Map<String, EventLogTypeProvider> logTypeProviders = ApplicationContextProvider
				.getInitializedApplicationContext().getBeansOfType(
						EventLogTypeProvider.class);
		for (EventLogTypeProvider eventLogTypeProvider : logTypeProviders
				.values()) {
			List<EventLogType> lt = eventLogTypeProvider.getLogTypes();
			// A provider that returns null contributes nothing. Lists are concatenated without
			// removing duplicates, in the order the bean map yields the providers.
			if (lt != null)
				logTypes.addAll(lt);
		}
		return logTypes;
	}

	public List<EventLogObjectType> getLogObjectTypes() {
		List<EventLogObjectType> logObjectTypes = new ArrayList<EventLogObjectType>();
		Map<String, EventLogTypeProvider> logTypeProviders = ApplicationContextProvider
				.getInitializedApplicationContext().getBeansOfType(
						EventLogTypeProvider.class);
		for (EventLogTypeProvider eventLogTypeProvider : logTypeProviders
				.values()) {
			List<EventLogObjectType> lot = eventLogTypeProvider
					.getLogObjectTypes();
			if (lot != null)
				logObjectTypes.addAll(lot);
		}
		return logObjectTypes;
	}

}
