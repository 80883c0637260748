/*
 * Handles properties of schema type "enum", whose data is an object with a textual "key" naming a
 * member of the enum type given by the "enumType" type parameter. Validation and loading both ask
 * EnumTypeMgr about membership: validation reports a missing member as an invalid value, while
 * loading drops the value by returning null; a missing enum type becomes a validation error in one
 * and an IllegalStateException in the other. The key "etcetera" may carry a textual custom_value.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.enum_type.EnumTypeNotFoundException;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class EnumFieldTypeHandler extends AbstractFieldTypeHandler {

	private static final String TYPE_PARAMS_ENUM_TYPE = "enumType";
	private static final String TYPE_ENUM = "enum";
	private static final Logger logger = Logger.getLogger(EntityInstanceMgr.class);
	private static final String FIELD_DATA_KEY = "key";
	private static final String VALUE_DATA_KEY_ETCETERA = "etcetera";
	private static final String FIELD_DATA_CUSTOMVALUE = "custom_value";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		if (TYPE_ENUM.equals(propertyInfo.getType())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance spi) {
		try {
			// The shape checks come first and short-circuit, so doesExistsInType, which calls
			// get("key").asText(), only runs once the data is an object with a textual key; path
			// returns a missing node rather than null, so an absent key simply fails isTextual.
			if (!spi.getData().isObject() || !spi.getData().path(FIELD_DATA_KEY).isTextual() || !doesExistsInType(spi)) {
				return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.enumField.invalid"), spi);
			}
			JsonNode entryValue = spi.getData();
			// The etcetera key must itself be a member, since membership was checked above; then
			// {"key":"etcetera","custom_value":5} fails, while a textual or absent custom_value
			// passes.
			if (entryValue.get(FIELD_DATA_KEY).asText().equals(VALUE_DATA_KEY_ETCETERA)
					&& entryValue.has(FIELD_DATA_CUSTOMVALUE)) {
				if (!entryValue.get(FIELD_DATA_CUSTOMVALUE).isTextual()) {
					return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.enumField.invalid"),
							spi);
				}
			}
			return null;
		} catch (EnumTypeNotFoundException e) {
			logger.debug("", e);
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.enumField.type_not_found"),
					spi);
		}
	}

	private boolean doesExistsInType(SinglePropertyInstance spi) throws EnumTypeNotFoundException {
		return EnumTypeMgr.getInstance().doesContainMember(getEnumType(spi.getPropertyInfo()),
				spi.getData().get(FIELD_DATA_KEY).asText());
	}

	private String getEnumType(PropertyInfo propertyInfo) {
		// The enum type name read here is used both for the membership lookup and as the type of
		// the search field descriptor.
		return propertyInfo.getTypeParams().get(TYPE_PARAMS_ENUM_TYPE).asText();
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fiName = propertyInfo.getName();
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fiName, fiName, fiName,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_String(null, null, null, getEnumType(propertyInfo), null, false, false));
		} else {
			return new FieldInfo_String(fiName, fiName, fiName, getEnumType(propertyInfo),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);
		}
	}

	@Override
	public JsonNode onLoad(SinglePropertyInstance spi) {
		try {
			// A stored key that is no longer a member makes the loaded value null rather than
			// raising an error.
			if (!doesExistsInType(spi)) {
				return null;
			} else {
				return super.onLoad(spi);
			}
		} catch (EnumTypeNotFoundException e) {
			throw new IllegalStateException("The enumtype doesn't exists in db!" + getEnumType(spi.getPropertyInfo()));
		}
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo pi) {
		// TODO Mapping definition for Enum type field
		return null;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance spi) {
		// TODO Document definition for Enum type field
		return null;
	}

}
