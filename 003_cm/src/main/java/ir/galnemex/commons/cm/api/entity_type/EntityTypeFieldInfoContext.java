/*
 * Builds a field-info context for search from an entity type's processed schema. For each schema
 * property, FieldTypeHandlerManager supplies the handler for that property, and the handler
 * creates the FieldInfo that gets registered.
 */
package ir.galnemex.commons.cm.api.entity_type;

import ir.galnemex.commons.api.search.field.AbstractFieldInfoContext;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

public class EntityTypeFieldInfoContext extends AbstractFieldInfoContext<Object> {
	
	public EntityTypeFieldInfoContext(EntityType entityType) {
		EntitySchema entitySchema = entityType.getProcessedEntitySchema();
		// The properties are registered in the iteration order of the schema's property map.
		for (Map.Entry<String, PropertyInfo> entry : entitySchema.getProperties().entrySet()) {
			PropertyInfo propInfo = entry.getValue();
			FieldInfo<?> fieldInfo = FieldTypeHandlerManager
					.getInstance().getHandler(propInfo)
					.createFieldInfo(propInfo);
			// A handler may return null for a property, and that property is then left out of the
			// context instead of being registered.
			if (fieldInfo == null) {
				continue;
			}
			putFieldInfo(fieldInfo);
		}
	}
	
	@Override
	public Object createDto() {
		throw new NotImplementedException("");
	}
	
	@Override
	protected boolean acceptCustomSearchCrtieria() {
		return true;
	}

}
