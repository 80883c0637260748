/*
 * Pairs one property's schema PropertyInfo with its JSON value from an owning EntityInstance.
 * Constructors either look the value up by name in the instance or take it explicitly, and those
 * with arguments reject a null instance. getSinglePropertyInstanceList flattens the value into
 * SinglePropertyInstance objects: one per array element for a multiple property, or exactly one
 * otherwise.
 */
package ir.galnemex.commons.cm.model.entity_instance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

public class PropertyInstance {
    private PropertyInfo propertyInfo;
    private JsonNode data;
    private EntityInstance entityInstance;

    public PropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    public void setPropertyInfo(PropertyInfo propertyInfo) {
        this.propertyInfo = propertyInfo;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    public EntityInstance getEntityInstance() {
        return entityInstance;
    }

    public void setEntityInstance(EntityInstance entityInstance) {
        this.entityInstance = entityInstance;
    }

    /**
     * Leaves every field null. asSingle, getSinglePropertyInstanceList and toString need
     * propertyInfo set before use.
     */
    public PropertyInstance() {
    }

    public PropertyInstance(PropertyInfo _propertyInfo, EntityInstance _entityInstance) {
        super();
        if (_entityInstance == null)
            throw new IllegalArgumentException("EntityInstance must not be null");
        setPropertyInfo(_propertyInfo);
        setEntityInstance(_entityInstance);
        // Reads the value under the PropertyInfo's name. A field absent from the instance leaves
        // data null.
        setData(_entityInstance.get(_propertyInfo.getName()));
    }

    /**
     * Resolves PropertyInfo through the instance's schema, so an unknown name throws
     * PropertyNotFoundException before any field is set.
     */
    public PropertyInstance(String _fieldName, EntityInstance _entityInstance) {
        super();
        if (_entityInstance == null)
            throw new IllegalArgumentException("EntityInstance must not be null");
        setPropertyInfo(_entityInstance.getPropertyInfo(_fieldName));
        setEntityInstance(_entityInstance);
        setData(_entityInstance.get(_fieldName));
    }

    /**
     * Takes the value as given, which lets a caller wrap one array element instead of the whole
     * field.
     */
    public PropertyInstance(PropertyInfo _propertyInfo, JsonNode _data, EntityInstance _entityInstance) {
        super();
        if (_entityInstance == null)
            throw new IllegalArgumentException("EntityInstance must not be null");
        setPropertyInfo(_propertyInfo);
        setEntityInstance(_entityInstance);
        setData(_data);
    }

    /**
     * Wraps the whole value, null included, without checking its JSON shape.
     */
    public SinglePropertyInstance asSingle() {
        if (propertyInfo.isMultiple()) {
            throw new IllegalStateException(
                    "Trying to get singlePropertyInstance for a property which is multiple. PropertyInstance: " + this);
        }
        return new SinglePropertyInstance(propertyInfo, data, getEntityInstance());
    }

    /**
     * For a multiple property, a null or missing value gives an empty list and a non-array value
     * throws. For example, data [1,2] gives two instances holding 1 and 2. A single property
     * always gives a one-element list.
     */
    public List<SinglePropertyInstance> getSinglePropertyInstanceList() {
        List<SinglePropertyInstance> output = new ArrayList<>();
        if (propertyInfo.isMultiple()) {
            if (JacksonUtils.isNotNull(data)) {
                if (!data.isArray()) {
                    throw new IllegalStateException("A not array data was found for a multiple field: " + this);
                }
                for (JsonNode _sdata : (ArrayNode) data) {
                    output.add(new SinglePropertyInstance(propertyInfo, _sdata, getEntityInstance()));
                }
            }
        } else {
            output.add(asSingle());
        }
        return output;
    }

    @Override
    public String toString() {
        // Also renders the owning instance, whose toString includes its full JSON at debug level.
        return "FieldName: " + propertyInfo.getName() + " [\npropertyInfo=" + propertyInfo + ", \ndata=" + data
                + ", \nentityInstance=" + entityInstance + "]";
    }
}
