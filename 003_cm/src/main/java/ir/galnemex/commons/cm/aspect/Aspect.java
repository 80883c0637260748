/*
 * Defines the contract for an aspect: extra behaviour attached to entity instances as a synthetic
 * property. The contract covers lifecycle hooks around fetch, add, edit, delete and undelete,
 * Mongo index contribution, diffs for history, validation, script setup, search field and mapping
 * definitions, and relation extraction. Field-type calls reach an aspect through
 * AspectFieldTypeHandler, which finds it by name in AspectManager.
 */
package ir.galnemex.commons.cm.aspect;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.BasicDBObject;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;

import java.util.Map;

import javax.script.ScriptEngine;

public interface Aspect {

	/**
	 * The registry key in AspectManager. It must be unique among the registered aspects.
	 */
	String getName();

	/**
	 * The name of the entity property that holds this aspect's data. AspectFieldTypeHandler
	 * expects it to start with the aspect prefix.
	 */
	String getPropertyName();

	PropertyInfo getPropertyInfo();

	void onAfterGetEntityInstance(EntityInstance entityInstance, String extent);

	void onBeforeAddEntityInstance(EntityInstance entityInstance);

	void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance);

	void onBeforeDeleteEntityInstance(EntityInstance entityInstance);

	void onBeforeUnDeleteEntityInstance(EntityInstance entityInstance);

	void addIndicesIfNeeded(BasicDBObject indices);

	EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance);

	JsonNode getEnrichedData(SinglePropertyInstance singleProperty, boolean hasAccessToDeletedEntities, int depth);

	ValidationErrorEntry validate(SinglePropertyInstance singleProperty);

	ValidationErrorEntry validateMultiple(PropertyInstance properties);

	void prepareEnvironmentForScriptExecution(ScriptEngine engine, PropertyInstance property);

	FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo);

	String getPrintableString(SinglePropertyInstance singleProperty);

	Relation getRelationsIfExists(SinglePropertyInstance singleProperty, EntityInstance entityInstance);

	Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo);

	// one property instance translates to one index definition only
	Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance);

	/**
	 * Covers the whole property, which may hold several values. The base class maps this onto the
	 * single-value overload.
	 */
	Object getSearchDocumentDefinition(PropertyInstance propertyInstance);
}
