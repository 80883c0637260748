/*
 * Handles "relation_view" properties, which only display data from another entity: the stored
 * value is the uid of an instance of the entity type named by the destEntityType type parameter.
 * Enrichment loads that instance and returns its data. Every other hook either passes the value
 * through unchanged or returns null, so the type adds no validation, printable text, relation or
 * search indexing.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Map;

import org.apache.log4j.Logger;

public class RelationViewFieldTypeHandler extends AbstractFieldTypeHandler {
	
	private static final transient Logger logger = Logger.getLogger(RelationViewFieldTypeHandler.class);

	public static final String TYPE = "relation_view";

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
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {
		if (JacksonUtils.isNull(singlePropertyInstance.getData())) {
			return null;
		}
		// Enrichment is attempted only for text data when destEntityType is configured; otherwise
		// the raw value is returned.
		if (singlePropertyInstance.getData().isTextual() && singlePropertyInstance.getPropertyInfo().getTypeParams().has("destEntityType")) {
			try {
				String entityTypeKey = singlePropertyInstance.getPropertyInfo().getTypeParams().get("destEntityType").asText();
				// Resolves the type key, then fetches the instance by uid while honouring the
				// deleted-entities flag; the depth argument is not used.
				return EntityInstanceDAO.getInstance().getByUid(EntityTypeMgr.getInstance().getByKey(entityTypeKey), singlePropertyInstance.getData().asText(), hasAccessToDeletedEntities).getData();

			} catch (Exception e) {
				// Any exception during the lookup is logged, and the method falls through to
				// returning the raw uid.
				logger.error("Error in enriching single propInstance "+singlePropertyInstance, e);
			}
		}
		return singlePropertyInstance.getData();
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		// Any value is accepted.
		return null;
	}


	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		return null;
	}

	@Override
	public Relation getRelationsIfExists(SinglePropertyInstance singlePropertyInstance,
										 EntityInstance entityInstance) {
		// a relation view yields no relation of its own
		return null;
	}

	@Override
	public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
		// The uid is stored and loaded as is; no conversion happens on either side.
		return singlePropertyInstance.getData();
	}
	
	@Override
	public JsonNode onLoad(SinglePropertyInstance singlePropertyInstance) {
		return singlePropertyInstance.getData();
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
