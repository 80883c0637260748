/*
 * Holds one validation message, optionally tied to the property instance it concerns; its fields
 * are set only in the constructors.
 */
package ir.galnemex.commons.cm.core.validation;

import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;

public class ValidationErrorEntry {

	private String description;
	private PropertyInstance propertyInstance;

	/**
	 * Used for errors that are not tied to a property. toString and ValidationException.getMessage
	 * then print null for the property.
	 */
	public ValidationErrorEntry(String description) {
		this.description = description;
		this.propertyInstance = null;
	}

	public ValidationErrorEntry(String description, PropertyInstance propertyInstance) {
		this.description = description;
		this.propertyInstance = propertyInstance;
	}

	public String getDescription() {
		return description;
	}

	public PropertyInstance getPropertyInstance() {
		return propertyInstance;
	}

	@Override
	public String toString() {
		return "ValidationErrorEntry [description=" + description + ", propertyInstance=" + propertyInstance + "]";
	}

}
