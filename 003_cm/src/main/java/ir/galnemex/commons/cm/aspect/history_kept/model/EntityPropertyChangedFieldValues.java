/*
 * Holds the old and new JSON value of one changed property. EntityInstanceDiff serializes it into
 * changedFields and reads it back when a diff is applied, using the no-arg constructor and the
 * field-level @JsonProperty annotations.
 */
package ir.galnemex.commons.cm.aspect.history_kept.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

public class EntityPropertyChangedFieldValues {
	
	@JsonProperty
	private JsonNode oldValue;
	@JsonProperty
	private JsonNode newValue;
	
	public EntityPropertyChangedFieldValues() {
	}
	
	public EntityPropertyChangedFieldValues(JsonNode oldValue, JsonNode newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/**
	 * Both values must be non-null here, because toString is called on each of them.
	 */
	@Override
	public String toString() {
		return "(" + oldValue.toString() + ", " + newValue.toString() + ")";
	}

	public JsonNode getNewValue() {
		return newValue;
	}

	public JsonNode getOldValue() {
		return oldValue;
	}

	public void setNewValue(JsonNode newValue) {
		this.newValue = newValue;
	}

	public void setOldValue(JsonNode oldValue) {
		this.oldValue = oldValue;
	}
	
}
