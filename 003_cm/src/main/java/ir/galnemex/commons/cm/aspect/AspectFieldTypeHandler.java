/*
 * Handles every property whose type is "aspect" by delegating each field-type operation to the
 * aspect that owns the property. The aspect is found on every call: the "@" prefix is stripped
 * from the property name, and the rest is looked up in the AspectManager bean from the application
 * context. Nothing is cached here, so registry state is read fresh each time.
 */
package ir.galnemex.commons.cm.aspect;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;

import java.util.Map;

import javax.script.ScriptEngine;

public class AspectFieldTypeHandler extends AbstractFieldTypeHandler {

	public static final String TYPE = "aspect";

	private Aspect getAspect(PropertyInfo propInfo) {
		String name = propInfo.getName();
		if (name == null)
			throw new IllegalStateException("One property info found without name! PropertyInfo: " + propInfo);
		if (!name.startsWith(AbstractAspect.ASPECT_FIELD_NAME_PREFIX))
			throw new IllegalStateException("An aspect was found with illegal property name : aspectName: " + name);
		String aspectName = name.substring(AbstractAspect.ASPECT_FIELD_NAME_PREFIX.length());

		return AspectManager.getInstance().getAspect(aspectName);
	}

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {
		// Matches the type string exactly. Calling equals on the constant also returns false for a
		// null type instead of throwing.
		if (TYPE.equals(propertyInfo.getType()))
			return true;
		return false;
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singleProperty, boolean hasAccessToDeletedEntities, int depth) {
		// Each override below resolves the aspect from the property info it was given and passes
		// the arguments through unchanged.
		return getAspect(singleProperty.getPropertyInfo()).getEnrichedData(singleProperty, hasAccessToDeletedEntities, depth);
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singleProperty) {
		return getAspect(singleProperty.getPropertyInfo()).validate(singleProperty);
	}

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance properties) {
		return getAspect(properties.getPropertyInfo()).validateMultiple(properties);
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine engine, PropertyInstance properties) {
		getAspect(properties.getPropertyInfo()).prepareEnvironmentForScriptExecution(engine, properties);
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		return getAspect(propertyInfo).createFieldInfo(propertyInfo);
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singleProperty) {
		return getAspect(singleProperty.getPropertyInfo()).getPrintableString(singleProperty);
	}

	@Override
	public Relation getRelationsIfExists(SinglePropertyInstance singleProperty, EntityInstance entityInstance) {
		return getAspect(singleProperty.getPropertyInfo()).getRelationsIfExists(singleProperty, entityInstance);
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return getAspect(singlePropertyInstance.getPropertyInfo()).getSearchDocumentDefinition(singlePropertyInstance);
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return getAspect(propertyInfo).getSearchMappingDefinition(propertyInfo);
	}

}
