/*
 * Supplies the handling for properties whose schema type is "boolean": it claims them by exact
 * type name, checks that stored data is a JSON boolean, binds the value into a script engine,
 * builds search field metadata, renders a check-box symbol and produces the search index mapping
 * and document value. Each method works only from the property info or instance it is given, so no
 * state is shared beyond the injected translator.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Boolean;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptEngine;

import org.springframework.beans.factory.annotation.Autowired;

public class BooleanFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "boolean";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		// Matching is exact and case-sensitive, so a type of "Boolean" is not claimed.
		if (TYPE.equals(propertyInfo.getType())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance spi) {
		// Only a real JSON boolean passes; the string "true" or the number 1 produces the
		// translated invalid-field error.
		if (spi.getData().isBoolean()) {
			return null;
		} else {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.booleanField.invalid"), spi);
		}
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine se, PropertyInstance pi) {
		// The value is bound under the property's name, so a script refers to it by that name.
		se.put(pi.getPropertyInfo().getName(), pi.getData().asBoolean());
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fiName = propertyInfo.getName();
		// Multi-valued properties get a labelled collection wrapper around an unnamed element
		// descriptor; single values get a named descriptor whose searchable flag follows the
		// property.
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fiName, fiName, fiName,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_Boolean(null, null, null, propertyInfo.getType(), null, false, false));
		} else {
			return new FieldInfo_Boolean(fiName, fiName, fiName, propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);
		}
	}

	@Override
	public String getPrintableString(SinglePropertyInstance spi) {
		return spi.getData().asBoolean() ? "☑" : "☒";
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo pi) {
		Map<String, Object> result = new HashMap<>();
		result.put("type", TYPE);
		result.put("index", "not_analyzed");
		return result;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance spi) {
		if (spi == null)
			return null;
		return spi.getData().asBoolean();
	}

}
