/*
 * PropertyInstance for one value: either looked up by field name in an entity instance, or given
 * explicitly, as for one element of a multiple field.
 */
package ir.galnemex.commons.cm.model.entity_instance;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;

public class SinglePropertyInstance extends PropertyInstance {
    public SinglePropertyInstance(String _fieldName, EntityInstance _entityInstance) {
        super(_fieldName, _entityInstance);
    }
    public SinglePropertyInstance(PropertyInfo _propertyInfo, JsonNode _data, EntityInstance _entityInstance) {
        super(_propertyInfo, _data, _entityInstance);
    }
}
