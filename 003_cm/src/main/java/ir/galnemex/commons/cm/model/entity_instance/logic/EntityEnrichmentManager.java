/*
 * Enriches entity data by walking each property of an entity instance and replacing its value with
 * whatever that property's field type handler returns. The list method resolves the entity type
 * once, wraps each object node, enriches it from depth 1 and collects the data. The instance path
 * caps the depth at 2 and decrements it before handing it to a property processor. Once the depth
 * drops below zero, values are returned unchanged. enrichPropertyInstance makes the same handler
 * call directly for a single or multiple property.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.util.data.EntityInstanceDataCorrectionUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Enriches entity instances by letting the field type handler of each property
 * enrich its data, up to a limited depth.
 */
public class EntityEnrichmentManager {

	@Autowired
	private EntityTypeMgr entityTypeMgr;

	/**
	 * Results keep the order of entitiesData; an unknown key throws EntityTypeNotFoundException
	 * before any entity is processed.
	 */
	public List<ObjectNode> doEnrichment(List<ObjectNode> entitiesData, String entityTypeKey, String extent, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException {
		List<ObjectNode> output = new ArrayList<>();
		EntityType entityType = entityTypeMgr.getByKey(entityTypeKey);
		for (ObjectNode entitydata : entitiesData) {
			EntityInstance entityInstance = new EntityInstance(entityType, entitydata);
			EntityInstance enrichedResult = this.doEnrichment(entityInstance, extent, 1, hasAccessToDeletedEntities);
			output.add(enrichedResult.getData());
		}
		return output;
	}

	public EntityInstance doEnrichment(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities) {
		return doEnrichment(entityInstance, extent, 1, hasAccessToDeletedEntities);
	}

	public EntityInstance doEnrichment(EntityInstance entityInstance, String extent, int depth, boolean hasAccessToDeletedEntities) {
		if (entityInstance == null)
			return null;

		// Example: depth 5 becomes 2, then 1 after the decrement, so handlers see 1; depth 1
		// becomes 0, so handlers still run once with 0; depth 0 becomes -1 and every non-null
		// value is returned as is.
		if (depth > 2)
			depth = 2;

		// We finish the recursion on depth zero.
		// This is needed because depth starts from 1 while limit of recursive
		// depth for stopping is 0. So the actual depth is decremented by 1.
		depth--;

		EntityInstance result = enrichEntity(entityInstance, extent, depth, hasAccessToDeletedEntities);
		return result;
	}

	private EntityInstance enrichEntity(final EntityInstance entityInstance, final String extent, final int depth, final boolean hasAccessToDeletedEntities) {
		return EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {
			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityinstance) {
				if (singlePropertyInstance == null)
					return null;

				// Values that JacksonUtils.isNull reports as null are returned as null and never
				// reach a handler.
				if (JacksonUtils.isNull(singlePropertyInstance.getData()))
					return null;

				if (depth < 0) {
					return singlePropertyInstance.getData();
				}

				FieldTypeHandlerManager fthMgr = FieldTypeHandlerManager.getInstance();
				return fthMgr.getHandler(singlePropertyInstance.getPropertyInfo()).getEnrichedData(singlePropertyInstance, hasAccessToDeletedEntities, depth);
			}
		}, entityInstance, extent);
	}

	public JsonNode enrichPropertyInstance(PropertyInstance propertyInstance, int depth, boolean hasAccessToDeletedEntities) {
		if (propertyInstance.getPropertyInfo().isMultiple()) {
			ArrayNode resultArray = JacksonUtils.createEmptyArrayNode();
			JsonNode data = propertyInstance.getData();
			if (JacksonUtils.isNull(data))
				return data;
			// After the null check, ensureArray supplies the values to iterate; each non-null
			// element is enriched as its own SinglePropertyInstance and null handler results are
			// dropped, so the result array can be shorter than the input.
			data = EntityInstanceDataCorrectionUtils.ensureArray(propertyInstance);
			for (JsonNode node : data) {
				if (JacksonUtils.isNull(node))
					continue;
				SinglePropertyInstance singlePropertyInstance = new SinglePropertyInstance(propertyInstance.getPropertyInfo(), node, propertyInstance.getEntityInstance());
				JsonNode res = FieldTypeHandlerManager.getInstance().getHandler(propertyInstance.getPropertyInfo()).getEnrichedData(singlePropertyInstance, hasAccessToDeletedEntities, depth);
				if (res != null)
					resultArray.add(res);
			}
			return resultArray;
		} else {
			// Unlike the multiple branch, this path passes the data to the handler without a null
			// check and returns its result unchanged.
			JsonNode res = FieldTypeHandlerManager.getInstance().getHandler(propertyInstance.getPropertyInfo()).getEnrichedData(propertyInstance.asSingle(), hasAccessToDeletedEntities, depth);
			return res;
		}
	}

}
