/*
 * Handles properties of schema type "double": validation accepts JSON double, float or int nodes,
 * and the scripting and search-document paths both read the value with asDouble. The search
 * mapping uses the type name itself as the index field type, and multi-valued properties are
 * described as a collection of double elements.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Double;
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

public class DoubleFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "double";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		if (TYPE.equals(propertyInfo.getType())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance spi) {

		JsonNode data = spi.getData();
		// An integer such as 3 passes through isInt and is later read as 3.0, but a number too
		// large for int, or a numeric string such as "3.5", is rejected.
		if (data.isDouble() || data.isFloat() || data.isInt()) {
			return null;
		} else {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.doubleField.invalid"), spi);
		}
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine se, PropertyInstance pi) {
		// asDouble also converts the int case, so scripts receive a double whichever numeric node
		// was stored.
		se.put(pi.getPropertyInfo().getName(), pi.getData().asDouble());
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fiName = propertyInfo.getName();
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fiName, fiName, fiName,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_Double(null, null, null, propertyInfo.getType(), null, false, false));
		} else {
			return new FieldInfo_Double(fiName, fiName, fiName, propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);
		}
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo pi) {
		Map<String, Object> result = new HashMap<>();
		// Using TYPE here makes the mapping type the string "double".
		result.put("type", TYPE);
		result.put("index", "not_analyzed");
		return result;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance spi) {
		// A missing instance yields no document value instead of failing on getData.
		if (spi == null)
			return null;
		return spi.getData().asDouble();
	}

}
