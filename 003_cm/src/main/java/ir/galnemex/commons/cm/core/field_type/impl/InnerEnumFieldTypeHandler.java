/*
 * Handles "inner_enum" properties, whose value is an object with a text key and label that must
 * match one of the options listed under type_options in the property's typeParams. An option whose
 * key is "etcetera" also requires a text custom_value in the data, which carries a free value. The
 * type provides no field info and no search mapping or document.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InnerEnumFieldTypeHandler extends AbstractFieldTypeHandler {

	private static final String TYPE_INNER_ENUM = "inner_enum";
	private static final String FIELD_TYPE_OPTIONS = "type_options";
	private static final String FIELD_TYPEOPTIONS_LABEL = "label";
	private static final String FIELD_TYPEOPTIONS_KEY = "key";
	private static final String VALUE_TYPEOPTIONS_KEY_ETCETERA = "etcetera";
	private static final String FIELD_TYPEOPTIONS_CUSTOMVALUE = "custom_value";
	public static final String TYPE = "inner_enum";
	
	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		
		if (TYPE_INNER_ENUM.equals(propertyInfo.getType())) {
			return true;
		}
		else {
			return false;
		}
		
	}
	
	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		// Each condition must hold in turn; the membership check runs last, after the key and
		// label are known to be text.
		if (singlePropertyInstance.getData().isObject() && 
				singlePropertyInstance.getData().get(FIELD_TYPEOPTIONS_KEY).isTextual() && 
				singlePropertyInstance.getData().get(FIELD_TYPEOPTIONS_LABEL).isTextual() && 
				doesContainMember(singlePropertyInstance)) {
			return null;
		}
		
		return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.enumField.invalid"), singlePropertyInstance);
	}

	/**
	 * Returning null gives this type no search field descriptor.
	 */
	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		return null;
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return null;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return null;
	}

	private boolean doesContainMember(SinglePropertyInstance singlePropertyInstance) {
		JsonNode innerEnumData = singlePropertyInstance.getData();
		// type_options is read as an array of option objects, each carrying a key and a label.
		ArrayNode type_options = (ArrayNode) singlePropertyInstance.getPropertyInfo().getTypeParams().get(FIELD_TYPE_OPTIONS);
		for (JsonNode option : type_options) {
			// The key and the label must both match the same option; data {key:"red", label:"Red"}
			// fails against an option {key:"red", label:"Crimson"}.
			if (option.get(FIELD_TYPEOPTIONS_KEY).asText().equals(innerEnumData.get(FIELD_TYPEOPTIONS_KEY).asText())
					&&
					option.get(FIELD_TYPEOPTIONS_LABEL).asText().equals(innerEnumData.get(FIELD_TYPEOPTIONS_LABEL).asText())
					) {
				if (option.get(FIELD_TYPEOPTIONS_KEY).asText().equals(VALUE_TYPEOPTIONS_KEY_ETCETERA)) {
					// A matching etcetera option without a text custom_value does not return; the
					// loop goes on, and the method returns false unless a later option matches.
					if (innerEnumData.has(FIELD_TYPEOPTIONS_CUSTOMVALUE) && innerEnumData.get(FIELD_TYPEOPTIONS_CUSTOMVALUE).isTextual()) {
						return Boolean.TRUE;
					}
				}
				else {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
}
