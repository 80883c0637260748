/*
 * Holds one property's definition in an entity schema: its type, label, flags, search parameters
 * and widget settings. The name is filled from the schema's map key by EntitySchema.setProperties,
 * and the type string is what each field type handler's canHandle tests. The Jackson annotations
 * drop false flags and null optional parts from the JSON output. getEntityTypeIfExists resolves
 * the type against the entity type registry.
 */
package ir.galnemex.commons.cm.core.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import java.util.Map;

public class PropertyInfo {

    private String name;
    /**
     * Either a built-in type such as "string" or "_user", or an entity type key, which makes the
     * relational handler accept the property.
     */
    private String type;
    private ObjectNode typeParams;
    private String label;
    /**
     * When true, the string and user handlers wrap the element field descriptor in a collection.
     */
    private boolean multiple;
    private boolean required;
    private boolean readOnly;
    /**
     * Passed to the single-valued FieldInfo_String by the string and user handlers.
     */
    private boolean searchable;
    private ObjectNode searchParams;
    private String widget;
    private Map<String, Object> widgetParams;
    private boolean systemDefined;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @JsonProperty
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * NON_NULL leaves typeParams out of JSON when unset, as with searchParams, widget and
     * widgetParams.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ObjectNode getTypeParams() {
        return typeParams;
    }

    public void setTypeParams(ObjectNode typeParams) {
        this.typeParams = typeParams;
    }

    @JsonProperty
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * NON_DEFAULT omits the flag from JSON when false; the same holds for required, readOnly,
     * searchable and systemDefined.
     */
    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ObjectNode getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(ObjectNode searchParams) {
        this.searchParams = searchParams;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, Object> getWidgetParams() {
        return widgetParams;
    }

    public void setWidgetParams(Map<String, Object> widgetParams) {
        this.widgetParams = widgetParams;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    /**
     * No-argument constructor, needed for Jackson to build instances from JSON.
     */
    public PropertyInfo() {
        super();
    }

    /**
     * Each shorter constructor fills the next flag with false and delegates, ending in the
     * seven-argument form.
     */
    public PropertyInfo(String name, String type, String label, boolean searchable) {
        this(name, type, label, searchable, false);
    }

    public PropertyInfo(String name, String type, String label, boolean searchable,
            boolean multiple) {
        this(name, type, label, searchable, multiple, false);
    }

    public PropertyInfo(String name, String type, String label, boolean searchable,
            boolean multiple, boolean required) {
        this(name, type, label, searchable, multiple, required, false);
    }

    public PropertyInfo(String name, String type, String label, boolean searchable,
            boolean multiple, boolean required, boolean readOnly) {
        // typeParams, searchParams, widget, widgetParams and systemDefined stay at null or false
        // here.
        super();
        this.name = name;
        this.type = type;
        this.label = label;
        this.searchable = searchable;
        this.required = required;
        setMultiple(multiple);
        this.readOnly = readOnly;
    }

    /**
     * Returns the EntityType whose key is the type of this property, or null
     * if there is none.
     */
    @Deprecated
    @JsonIgnore
    public EntityType getEntityTypeIfExists() {
        // Queries the EntityTypeMgr singleton on every call with no caching; @JsonIgnore keeps
        // this lookup out of serialization.
        return EntityTypeMgr.getInstance().getByKey(getType());
    }

    @Override
    public String toString() {
        // searchParams is not part of this text.
        return "PropertyInfo [name=" + this.name + ", type=" + this.type + ", typeParams="
                + this.typeParams + ", label=" + this.label + ", multiple=" + this.multiple
                + ", required=" + this.required + ", readOnly=" + this.readOnly + ", searchable="
                + this.searchable + ", widget=" + this.widget + ", widgetParams=" + this.widgetParams
                + ", systemDefined=" + this.systemDefined + "]";
    }

}
