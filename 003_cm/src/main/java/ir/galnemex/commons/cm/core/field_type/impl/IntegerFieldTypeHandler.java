/*
 * Handles "integer" properties: it accepts only JSON integer nodes, exposes the value to scripts
 * under the property name, and indexes it as a not-analyzed integer field.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Integer;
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

public class IntegerFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "integer";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {

		if (TYPE.equals(propertyInfo.getType())) {
			return true;
		}
		else {
			return false;
		}

	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {

		JsonNode data = singlePropertyInstance.getData();

		// Only int and long nodes pass; a number written as text, like "42", or a decimal like 4.0
		// is rejected.
		if (data.isInt() || data.isLong()) {
			return null;
		}
		else {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.intField.invalid"), singlePropertyInstance);
		}

	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine scriptEngine, PropertyInstance propertyInstance) {
		// Binds the property's name as a script variable that holds the value read by asInt, so a
		// script for property "age" can refer to age directly.
		scriptEngine.put(propertyInstance.getPropertyInfo().getName(), propertyInstance.getData().asInt());
	}
	
	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String name = propertyInfo.getName();
		// For a multi-valued property the element info has null name, path and label; the
		// collection carries them, using the property name for each.
		if (propertyInfo.isMultiple()) {
			FieldInfo_Integer integerInfo = new FieldInfo_Integer(
					null,
					null,
					null,
					propertyInfo.getType(),
					null,
					false,
					false);
			return new FieldInfo_Collection(
					name,
					name,
					name,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
					false,
					integerInfo);
		} else {
			return new FieldInfo_Integer(
					name,
					name,
					name,
					propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
					propertyInfo.isSearchable(),
					true);
		}
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		// Generate a mapping definition such as:
		//    {
		//        "type": "integer",
		//        "index": "not_analyzed"
		//    }

		Map<String, Object> mappingDefinition = new HashMap<>();
		// A single type and index pair suffices, since each value is one plain integer with no
		// nested fields.
		mappingDefinition.put("type", "integer");
		mappingDefinition.put("index", "not_analyzed");
		return mappingDefinition;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		if(singlePropertyInstance == null)
			return null;
		// The index receives the value as read by asInt; a null instance yields no document value.
		return singlePropertyInstance.getData().asInt();
	}

}
