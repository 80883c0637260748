/*
 * Produces the document indexed for one entity instance: a map from property name to the value
 * that each searchable property's field-type handler derives from the instance's property value.
 * Its keys follow the same schema and searchable rule as the property mapping built by
 * EntityTypeSearchMappingBuilder.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class EntityInstanceSearchDocumentBuilder {

	private static Logger logger = Logger.getLogger(EntityInstanceSearchDocumentBuilder.class);

	public static Map<String, Object> buildSearchDocument(EntityInstance entityInstance) {
		Map<String, Object> searchDocument = new HashMap<String, Object>();

		Set<Entry<String, PropertyInfo>> entityTypeProperties = entityInstance.getEntityType()
				.getProcessedEntitySchema().getProperties().entrySet();

		for (Entry<String, PropertyInfo> field : entityTypeProperties) {

			PropertyInfo propertyInfo = field.getValue();

			// Properties that are not searchable are skipped here, just as
			// EntityTypeSearchMappingBuilder leaves them out of the mapping.
			if (!propertyInfo.isSearchable())
				continue;

			String propertyName = field.getKey();

			FieldTypeHandlerInterface fieldTypeHandler = FieldTypeHandlerManager.getInstance().getHandler(propertyInfo);

			PropertyInstance propertyInstance = entityInstance.getPropertyInstance(propertyName);
			// The handler chosen from the schema's PropertyInfo converts the instance's property
			// value into its indexable form.
			Object searchDefinition = fieldTypeHandler.getSearchDocumentDefinition(propertyInstance);

			// A null value is left out of the document instead of being stored as null, and is
			// only logged at debug.
			if (searchDefinition != null) {
				searchDocument.put(propertyName, searchDefinition);
			} else {
				logger.debug("in EntityType: " + entityInstance.getEntityTypeKey() + ",entity with uid: "
						+ entityInstance.getUid() + ", property: " + propertyName + ", build null search definition");
			}
		}
		return searchDocument;
	}
}
