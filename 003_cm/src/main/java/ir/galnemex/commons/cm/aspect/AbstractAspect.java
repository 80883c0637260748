/*
 * Gives a base for aspects: every hook in the aspect contract is a no-op or returns null, so a
 * subclass supplies only getName and overrides what it needs. An aspect lives on an entity
 * instance as a property named "@" plus its name, and its PropertyInfo carries the "aspect" type,
 * so that AspectFieldTypeHandler can route field-type calls back to the aspect registered under
 * that name. Besides the defaults, it offers a generic field diff and splits multi-valued search
 * documents into per-value calls.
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
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAspect implements Aspect {

	private static final transient Logger logger = Logger.getLogger(AbstractAspect.class);

	/**
	 * Every aspect property name starts with this prefix. AspectFieldTypeHandler strips it to find
	 * the aspect again, so changing it affects both directions.
	 */
	public static final String ASPECT_FIELD_NAME_PREFIX = "@";

	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public abstract String getName();

	@Override
	public String getPropertyName() {
		// For example, an aspect named "tags" is stored under the property "@tags".
		return ASPECT_FIELD_NAME_PREFIX + getName();
	}

	private String getPropertyLabel() {

		// The label is looked up under the key "cm.aspects.<name>.label", so the translator must
		// be injected before getPropertyInfo is called.
		return messageTranslator.getMessage("cm.aspects." + getName() + ".label");
	}

	protected boolean isSearchable() {
		return false;
	}

	protected boolean isMultiple() {
		return false;
	}

	protected boolean isRequired() {
		return false;
	}

	@Override
	public PropertyInfo getPropertyInfo() {
		// The flags come from the three overridable methods above, and all of them default to
		// false.
		return new PropertyInfo(getPropertyName(), AspectFieldTypeHandler.TYPE, getPropertyLabel(), isSearchable(), isMultiple(), isRequired());
	}

	protected JsonNode getPropertyDataAsJsonNode(EntityInstance entityInstance) {
		return entityInstance.get(this.getPropertyName());
	}

	@Override
	public void onAfterGetEntityInstance(EntityInstance entityInstance, String extent) {

	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {

	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {

	}

	@Override
	public void onBeforeDeleteEntityInstance(EntityInstance entityInstance) {

	}

	@Override
	public void onBeforeUnDeleteEntityInstance(EntityInstance entityInstance) {

	}

	@Override
	public void addIndicesIfNeeded(BasicDBObject indices) {

	}

	@Override
	public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {

		return null;
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {

		// By default the stored data is returned unchanged, whatever the access flag or depth.
		return singlePropertyInstance.getData();
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		return null;
	}

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance properties) {

		return null;
	}

	@Override
	public void prepareEnvironmentForScriptExecution(ScriptEngine engine, PropertyInstance properties) {

	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		return null;
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singleProperty) {
		// Missing data gives null rather than an empty string. Otherwise the result is the JSON
		// text of the node.
		JsonNode data = singleProperty.getData();
		if (data == null)
			return null;
		return data.toString();
	}

	@Override
	public Relation getRelationsIfExists(SinglePropertyInstance singleProperty, EntityInstance entityInstance) {
		return null;
	}

	@Override
	public Object getSearchDocumentDefinition(PropertyInstance propertyInstance) {
		List<SinglePropertyInstance> singelPropertyInstanceList = propertyInstance.getSinglePropertyInstanceList();
		// An empty list yields null, whether or not the property is multiple.
		if (singelPropertyInstanceList.size() == 0) {
			return null;
		}
		PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
		if (!propertyInfo.isMultiple()) {
			// A single-valued property uses only the first element, and the result is that one
			// value rather than a list.
			return getSearchDocumentDefinition(singelPropertyInstanceList.get(0));
		} else {
			List<Object> items = new ArrayList<Object>();
			for (SinglePropertyInstance singlePropertyInstance : singelPropertyInstanceList) {
				// Each element gets the owning entity instance before the single-value overload
				// runs, so an override can read the parent entity.
				singlePropertyInstance.setEntityInstance(propertyInstance.getEntityInstance());
				// Unless a subclass overrides the single-value overload, each item added here is
				// null.
				items.add(getSearchDocumentDefinition(singlePropertyInstance));
			}
			return items;
		}
	}

	public EntityInstanceDiff createDefaultPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		EntityInstanceDiff diff = new EntityInstanceDiff();
		String propertyName = getPropertyName();
		if (oldEntityInstance != null) {
			JsonNode oldValue = oldEntityInstance.get(propertyName);
			JsonNode newValue = newEntityInstance.get(propertyName);

			if (isNullValue(oldValue)) {// fieldNotExist or defaultValue
										// NULL
				if (isNullValue(newValue)) {
					logger.warn("there is null property " + propertyName + " in entity " + oldEntityInstance + ", new Instance is also null! "
							+ newEntityInstance);
				} else {
					diff.addAddedField(propertyName, newValue);
				}

			} else { // old value exists
				if (isNullValue(newValue)) {
					diff.addDeletedField(propertyName, oldValue);
				} else {
					// This uses Jackson's structural equality, so an equal tree held in a
					// different node object is not reported as changed.
					if (!newValue.equals(oldValue)) {
						diff.addChangedField(propertyName, oldValue, newValue);
					}
				}
			}
		} else {
			// With no old instance the call is treated as a creation, so only an added field can
			// result.
			JsonNode newValue = newEntityInstance.get(propertyName);
			if (isNullValue(newValue)) {
				logger.warn("there is not exist property " + propertyName + " in old entity " + oldEntityInstance + ", new Instance is also null! "
						+ newEntityInstance);
			} else {
				diff.addAddedField(propertyName, newValue);
			}
		}
		return diff;
	}

	/**
	 * Treats both an absent field (Java null) and an explicit JSON null as no value.
	 */
	protected boolean isNullValue(JsonNode val) {
		if (val == null) {
			return true;
		}
		if (val.isNull()) {
			return true;
		}

		return false;
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		return null;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		return null;
	}
}
