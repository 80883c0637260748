/*
 * Plugs the topic field type into the generic field-type handling by claiming properties whose
 * declared type is "topic". Enrichment, validation, search mapping, field-info creation and
 * search-document building all go straight to the injected topic aspect. The handler keeps no
 * state besides that aspect, so its behaviour follows wholly from the aspect.
 */
package ir.galnemex.commons.cm.aspect.topic.field_type;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.topic.Aspect_Topic;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class TopicFieldTypeHandler extends AbstractFieldTypeHandler {

	// Constants
	public static final String TYPE = "topic";

	// Aspects
	@Autowired
	private Aspect_Topic aspect;

	// Implementations
	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		// Calling equals on the constant means a property with a null type is simply not claimed,
		// rather than failing.
		if (TYPE.equals(propertyInfo.getType()))
			return true;
		return false;
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities,
			int depth) {
		// The deleted-entity access flag and the depth pass through unchanged, and their meaning
		// is left entirely to the aspect.
		return aspect.getEnrichedData(singlePropertyInstance, hasAccessToDeletedEntities, depth);
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		return aspect.validate(singlePropertyInstance);
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return aspect.getSearchMappingDefinition(propertyInfo);
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		return aspect.createFieldInfo(propertyInfo);
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return aspect.getSearchDocumentDefinition(singlePropertyInstance);
	}

}
