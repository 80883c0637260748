/*
 * Applies an EntityPropertyProcessor to a chosen set of property names on one entity instance and
 * writes the results back into that instance. The names come from a schema extent, from the data
 * fields only, or from all fields. Each property is resolved, routed by its multiple flag through
 * processField, and then set to the new value. Properties whose result is Java null are collected
 * and removed after the loop. The instance is changed in place and also returned.
 */
package ir.galnemex.commons.cm.util.entity_iteration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyNotFoundException;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.util.data.EntityInstanceDataCorrectionUtils;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

public class EntityPropertyIterationUtils {

	/**
	 * Uses the names that the processed schema lists for the extent. If the schema returns null
	 * for that extent, it falls back to every field of the instance. A null instance returns null
	 * without calling the processor.
	 */
	public static EntityInstance iterateOverProperties(EntityPropertyProcessor entityPropertyProcessor,
			EntityInstance entityInstance, String extent) {
		if (entityInstance == null) {
			return null;
		}
		EntitySchema processedEntitySchema = entityInstance.getProcessedEntitySchema();
		Iterable<String> propertyNamesIterable = processedEntitySchema.getExtentInfo(extent);
		if (propertyNamesIterable == null) {
			propertyNamesIterable = entityInstance.getAllFieldNames();
		}
		iterateOverProperties(entityPropertyProcessor, entityInstance, propertyNamesIterable);
		return entityInstance;
	}

	public static EntityInstance iterateOverProperties(EntityPropertyProcessor entityPropertyProcessor,
			EntityInstance entityInstance, boolean onlyOverDataFields) {
		if (entityInstance == null) {
			return null;
		}
		Iterable<String> propertyNamesIterable = null;
		if (onlyOverDataFields) {
			propertyNamesIterable = entityInstance.getDataFieldNames();
		} else {
			propertyNamesIterable = entityInstance.getAllFieldNames();
		}
		iterateOverProperties(entityPropertyProcessor, entityInstance, propertyNamesIterable);
		return entityInstance;
	}

	public static void iterateOverProperties(EntityPropertyProcessor entityPropertyProcessor,
			EntityInstance entityInstance, Iterable<String> propertyNamesIterable) {
		// Removal is deferred until after the loop, so the instance's fields do not change while
		// the name iterable, which may come from the instance itself, is being walked.
		List<String> toRemoveFields = new ArrayList<>();
		for (String propertyName : propertyNamesIterable) {
			try {
				PropertyInstance propertyInstance = entityInstance.getPropertyInstance(propertyName);
				JsonNode newVal = processField(entityPropertyProcessor, propertyInstance, entityInstance);
				// A Java null result means the property is deleted. Any other node, including an
				// empty array, replaces the current value.
				if (newVal == null) {
					List<String> toRemove = toRemoveFields;
					toRemove.add(propertyName);
					continue;
				}
				entityInstance.set(propertyName, newVal);
			} catch (PropertyNotFoundException e) {
				// properties missing from this instance are skipped
			}
		}
		entityInstance.remove(toRemoveFields);
	}

	/**
	 * For a multi-valued property, processMultipleField runs first. If shouldProcessSingleField
	 * agrees, each element is wrapped as a SinglePropertyInstance and passed to
	 * processSingleField, and only the non-null results are kept. For example, [a, b], where a
	 * maps to a2 and b maps to null, gives [a2].
	 */
	private static JsonNode processField(EntityPropertyProcessor entityPropertyProcessor,
			PropertyInstance propertyInstance, EntityInstance entityinstance) {
		if (propertyInstance.getPropertyInfo().isMultiple()) {
			JsonNode data = entityPropertyProcessor.processMultipleField(propertyInstance);
			if (entityPropertyProcessor.shouldProcessSingleField(propertyInstance)) {
				ArrayNode resultArray = JacksonUtils.createEmptyArrayNode();
				// A result that JacksonUtils.isNull flags is returned as is, before any
				// per-element work.
				if (JacksonUtils.isNull(data)) {
					return data;
				}
				// This is checked again because an overriding processMultipleField may return a
				// single node, so a scalar x is processed as [x].
				data = EntityInstanceDataCorrectionUtils.ensureArray(data);
				for (JsonNode node : data) {
					if (JacksonUtils.isNull(node)) {
						continue;
					}
					SinglePropertyInstance singlePropertyInstance = new SinglePropertyInstance(
							propertyInstance.getPropertyInfo(), node, entityinstance);
					JsonNode res = processSingleField(entityPropertyProcessor, singlePropertyInstance, entityinstance);
					if (res != null) {
						resultArray.add(res);
					}
				}
				return resultArray;
			} else {
				// When per-element processing is declined, the multiple result is stored exactly
				// as processMultipleField produced it.
				return data;
			}
		} else {
			// A single-valued property goes straight to processSingleField. Its result, null
			// included, goes back to the caller to set or remove.
			JsonNode res = processSingleField(entityPropertyProcessor, propertyInstance.asSingle(),
					entityinstance);
			return res;
		}
	}

	private static JsonNode processSingleField(EntityPropertyProcessor entityPropertyProcessor,
			SinglePropertyInstance propertyInstance, EntityInstance entityinstance) {
		return entityPropertyProcessor.processSingleField(propertyInstance, entityinstance);
	}

}
