/*
 * Handles properties whose schema type is exactly "string". It validates that the data is a JSON
 * string and exposes the value to script engines under the property name. It also describes the
 * field for search, both as a FieldInfo for the search API and as an index mapping and document
 * value.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.PropertyInfoSearchParamsParser;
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

public class StringFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "string";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		// Only an exact, case-sensitive match counts; a null type returns false because equals is
		// called on the constant.
		if (TYPE.equals(propertyInfo.getType()))
			return true;
		return false;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		if (singlePropertyInstance.getData().isTextual())
			return null;
		else
			return new ValidationErrorEntry(
					messageTranslator.getMessage("cm.validation.stringField.invalid", new Object[0]),
					singlePropertyInstance);
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine engine,
			PropertyInstance propertyInstance) {
		// The script variable is the text form of the data, bound under the property name, so
		// scripts see a Java string rather than a JSON node.
		engine.put(propertyInstance.getPropertyInfo().getName(), propertyInstance.getData()
				.asText());
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fieldName = propertyInfo.getName();
		// A multi-valued property becomes a collection field wrapping an unnamed string element
		// that carries only the property type; the label goes through createVerbatimKey in both
		// branches.
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fieldName, fieldName, fieldName,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_String(null, null, null, propertyInfo.getType(), null, false, false));
		} else {
			return new FieldInfo_String(fieldName, fieldName, fieldName, propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
					propertyInfo.isSearchable(), true);
		}
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		Map<String, Object> map = new HashMap<>();
		map.put("type", "string");
        // Analyzed properties get "vira_analyzer"; the others are indexed "not_analyzed", so they
        // match only on the exact whole value.
        if (!PropertyInfoSearchParamsParser.isAnalyzed(propertyInfo)) {
            map.put("index", "not_analyzed");
        } else {
            map.put("analyzer", "vira_analyzer");
        }
		return map;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		// A null instance gives a null document value instead of failing.
		if (singlePropertyInstance == null) {
			return null;
		} else {
			return singlePropertyInstance.getData().asText();
		}
	}

}
