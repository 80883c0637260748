/*
 * Holds one event-log type key and the display string resolved for it; both reach JSON output
 * through the two annotated getters.
 */
package ir.galnemex.commons.event_logging.model.type_provider;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EventLogType {
	private String key;
	private String displayString;

	//@formatter:off
	public EventLogType(String key, String displayString) { 
		this.key = key;
		this.displayString = displayString;
	}

	@JsonProperty
	public String getKey() {
		return key;
	}

	@JsonProperty
	public String getDisplayString() {
		return displayString;
	}
	
	//@formatter:on
}
