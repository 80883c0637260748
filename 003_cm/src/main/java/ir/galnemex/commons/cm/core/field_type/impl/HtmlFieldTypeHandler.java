/*
 * Handles "html" properties: validation only requires text, values are HTML-escaped with
 * escapeHtml4 on save and unescaped on load so callers see the original markup, and the type takes
 * no part in search indexing.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HtmlFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "html";
	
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

		// must be textual
		if (!data.isTextual()) {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.htmlField.invalid"), singlePropertyInstance);
		}
		
		return null;
	}

	/**
	 * Returning null for both the mapping and the document keeps html values out of the search
	 * index.
	 */
	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return null;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return null;
	}
	
	@Override
	public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
		// Null data passes through untouched in both directions, so a cleared field stays null.
		JsonNode data = singlePropertyInstance.getData();
		if (JacksonUtils.isNull(data))
			return data;
		
		// Force an HTML escaping for persisting in the DB
		String encodedData = StringEscapeUtils.escapeHtml4(data.asText());
		// For example "<b>a & b</b>" is stored as "&lt;b&gt;a &amp; b&lt;/b&gt;", and onLoad turns
		// it back.
		TextNode textNode = new TextNode(encodedData);
		
		return textNode;
	}
	
	@Override
	public JsonNode onLoad(SinglePropertyInstance singlePropertyInstance) {
		JsonNode data = singlePropertyInstance.getData();
		if (JacksonUtils.isNull(data))
			return data;
		
		// Force an HTML unescaping for loading from the DB
		String decodedData = StringEscapeUtils.unescapeHtml4(data.asText());
		TextNode textNode = new TextNode(decodedData);
		
		return textNode;
	}

}
