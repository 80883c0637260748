/*
 * Handles entity properties whose schema type is the string "document" by passing almost every
 * operation straight to the autowired Aspect_Documentable, so field-level and aspect-level
 * document handling share one implementation. canHandle decides applicability purely from the
 * property's type string. onSave is the only method with its own step: the aspect turns the raw
 * property JSON into a DocumentData object, which is then serialized back into a JsonNode for
 * storage. The aspect bean must be injected before any other method is called.
 */
package ir.galnemex.commons.cm.aspect.document.field_type;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.document.Aspect_Documentable;
import ir.galnemex.commons.cm.aspect.document.model.DocumentData;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DocumentFieldTypeHandler extends AbstractFieldTypeHandler {
	public static final String TYPE = "document";	
	
	@Autowired private Aspect_Documentable aspect;

    @Override
    public boolean canHandle(PropertyInfo propertyInfo) {
        // The constant is compared against the property type, not the reverse, so a property with
        // a null type yields false rather than throwing.
        if (TYPE.equals(propertyInfo.getType())) {
            return true;
        }
        return false;
    }
	
	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities,
			int depth) {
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
	
	@Override
	public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
		// The aspect works on the raw JSON of this single value and returns a DocumentData;
		// serializing it again means the stored JSON has the shape of DocumentData, not whatever
		// the client sent.
		DocumentData documentData = aspect.onSave(singlePropertyInstance.getData());
		return JacksonUtils.serializeObjectAsJsonNode(documentData);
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
