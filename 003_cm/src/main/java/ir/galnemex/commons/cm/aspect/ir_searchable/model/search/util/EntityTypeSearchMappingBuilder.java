/*
 * Builds the Elasticsearch type mapping for one entity type, shaped as {entityTypeKey:
 * {properties: {...}, _all: {enabled: true, analyzer: vira_analyzer}}}. Each searchable property
 * adds the mapping definition that its field-type handler returns. A property whose handler
 * returns null is left out and logged at debug.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntityTypeSearchMappingBuilder {

	private static final Logger logger = Logger.getLogger(EntityTypeSearchMappingBuilder.class);

	public static Map<String, Object> buildEntityTypeMapping(EntityType entityType) {

		Map<String, Object> propertiesMapping = new HashMap<String, Object>();
		String key;

		// Walks the schema's property keys and reads each PropertyInfo back from the same
		// properties map.
		for (Iterator<String> iterator = entityType.getProcessedEntitySchema().getProperties().keySet()
				.iterator(); iterator.hasNext();) {
			key = iterator.next();
			PropertyInfo propertyInfo = entityType.getProcessedEntitySchema().getProperties().get(key);

			if (!propertyInfo.isSearchable())
				continue;

			FieldTypeHandlerInterface fieldHandler = FieldTypeHandlerManager.getInstance().getHandler(propertyInfo);
			Map<String, Object> fieldTypeSearchDefinition = fieldHandler.getSearchMappingDefinition(propertyInfo);

			// A null definition leaves this property out of the mapping, and the loop moves on to
			// the next one.
			if (fieldTypeSearchDefinition == null) {
				logger.debug("in EntityType: " + entityType.getKey() + " field: " + key
						+ " can not have mapping(getFieldTypeSearchDefinition return null)");
				continue;
			}

			propertiesMapping.put(key, fieldTypeSearchDefinition);
		}

		Map<String, Object> entityMapping = new HashMap<String, Object>();
		entityMapping.put("properties", propertiesMapping);

		// _all gathers the values of all fields into one catch-all field. That field is analyzed
		// with vira_analyzer, which must exist in the index settings built by
		// ElasticSearchIndexUtils.
		Map<String, Object> underlineAllMapping = new HashMap<String, Object>();
		underlineAllMapping.put("enabled", true);
		underlineAllMapping.put("analyzer", "vira_analyzer");

		entityMapping.put("_all", underlineAllMapping);

		Map<String, Object> mapping = new HashMap<String, Object>();
		// The outer key is the entity type key, which names the document type this mapping applies
		// to.
		mapping.put(entityType.getKey(), entityMapping);
		logger.debug("Elastic search mapping of entity type: " + entityType.getKey() + " created( "
				+ mapping.toString() + " )");
		return mapping;
	}
}
