/*
 * Field type handler for properties whose type string is "attachment". Every operation except
 * canHandle is forwarded to the injected Aspect_Attachmentable, so attachment fields and the
 * attachment aspect share the same persistence, enrichment, validation, printing and search
 * behaviour.
 */
package ir.galnemex.commons.cm.aspect.attachment.field_type;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.attachment.Aspect_Attachmentable;
import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class AttachmentFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "attachment";

	@Autowired
	private Aspect_Attachmentable aspect;

	/**
	 * The match is exact and case-sensitive. A property with a null type is not handled, since
	 * TYPE.equals(null) is false.
	 */
	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		if (TYPE.equals(propertyInfo.getType()))
			return true;
		else
			return false;
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {
		return aspect.getEnrichedData(singlePropertyInstance, hasAccessToDeletedEntities, depth);
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		return aspect.validate(singlePropertyInstance);
	}

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance) {
		return aspect.validateMultiple(propertyInstance);
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		return aspect.getPrintableString(singlePropertyInstance);
	}

	/**
	 * Persists the temp upload named by this single value's hash and serializes the updated entry
	 * back to JSON. A missing upload surfaces as the aspect's bad-request exception.
	 */
	@Override
	public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
		AttachmentData attachmentData = aspect.onSave(singlePropertyInstance.getData());
		return JacksonUtils.serializeObjectAsJsonNode(attachmentData);
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return aspect.getSearchMappingDefinition(propertyInfo);
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return aspect.getSearchDocumentDefinition(singlePropertyInstance);
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		return aspect.createFieldInfo(propertyInfo);
	}

}
