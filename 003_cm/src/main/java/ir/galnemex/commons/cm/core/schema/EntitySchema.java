/*
 * Describes an entity type as a Jackson-bound object: properties keyed by name, named extents
 * holding string lists, view groups, a display-string script, a search index depth and per-aspect
 * configuration nodes. Schemas are read with createSchemaFromJsonString and written with
 * toJsonString. setProperties copies each map key into its PropertyInfo's name. mergeWith folds a
 * parent schema into this one in place, so it is called on a child schema after both are loaded.
 */
package ir.galnemex.commons.cm.core.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.util.EntityInstanceUtils;
import ir.galnemex.commons.util.jackson.JacksonUtils;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EntitySchema {

    /**
     * Keys into the extents map; EXTENT__ENRICHED is the one the relational field handler requests
     * when it loads a linked instance.
     */
    public static final String EXTENT__LIST = "list";
    public static final String EXTENT__ENRICHED = "enriched";
    public static final String EXTENT__FULL = "full";
    public static final String EXTENT__ULTRA_LIGHT = "ultraLight";
    public static final String EXTENT__SEARCHABLE_ENRICHED = "searchableEnriched";

    private String key;
    private String title;
    private String displayStringFunction;
    
    private Map<String, PropertyInfo> properties;
    private Map<String, List<String>> extents;
    private List<ViewGroupInfo> viewGroups;
    
    /**
     * A boxed Integer, so it stays null when the JSON gives no value.
     */
    private Integer searchIndexDepth;

    @JsonProperty
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JsonProperty
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("displayStringFunction")
    public String getDisplayStringFunction() {
        return displayStringFunction;
    }

    public void setDisplayStringFunction(String displayStringFunction) {
        this.displayStringFunction = displayStringFunction;
    }

    @JsonProperty
    public Map<String, PropertyInfo> getProperties() {
        return properties;
    }

    /**
     * Private, so the merge can replace the map without renaming entries; the JSON "properties"
     * field binds through the public setter below.
     */
    private void setProperties0(Map<String, PropertyInfo> properties) {
        this.properties = properties;
    }

    public void setProperties(Map<String, PropertyInfo> properties) {
        setProperties0(properties);
        for (Map.Entry<String, PropertyInfo> entry : properties.entrySet()) {
            // The map key wins over any name given in the JSON, so each PropertyInfo's name equals
            // its key after this call.
            entry.getValue().setName(entry.getKey());
        }
    }

    @JsonProperty
    public Map<String, List<String>> getExtents() {
        return extents;
    }

    public void setExtents(Map<String, List<String>> extents) {
        this.extents = extents;
    }

    public List<String> getExtentInfo(String extentkey) {
        // Returns null when no extent has that key.
        return getExtents().get(extentkey);
    }

    @JsonProperty
    public List<ViewGroupInfo> getViewGroups() {
        return viewGroups;
    }

    public void setViewGroups(List<ViewGroupInfo> viewGroups) {
        this.viewGroups = viewGroups;
    }

    public ViewGroupInfo getViewGroupsInfo(String viewGroupKey) {
        // A null key short-circuits; otherwise the first group whose key equals the argument is
        // returned, or null when none does.
        if (viewGroupKey == null) {
            return null;
        }
        for (ViewGroupInfo vgi : getViewGroups()) {
            if (viewGroupKey.equals(vgi.getKey())) {
                return vgi;
            }
        }
        return null;
    }

    @JsonProperty
    public Integer getSearchIndexDepth() {
        return searchIndexDepth;
    }

    public void setSearchIndexDepth(Integer searchIndexDepth) {
        this.searchIndexDepth = searchIndexDepth;
    }

	private boolean serviceDisabled = false;
    private Map<String, ObjectNode> aspects;

    /**
     * Omitted from JSON when false, so only disabled schemas carry the flag.
     */
    @JsonProperty("serviceDisabled")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isServiceDisabled() {
        return serviceDisabled;
    }

    public void setServiceDisabled(boolean serviceDisabled) {
        this.serviceDisabled = serviceDisabled;
    }

    @JsonProperty
    public Map<String, ObjectNode> getAspects() {
        // Created lazily, so this getter never returns null and callers may put into the result
        // directly.
        if (aspects == null) {
            aspects = new HashMap<>();
        }
        return aspects;
    }

    public void setAspects(Map<String, ObjectNode> aspects) {
        this.aspects = aspects;
    }

    public void addToAspects(String name, ObjectNode configuration) {
        if (getAspects() == null) {
            setAspects(new HashMap<>());
        }
        getAspects().put(name, configuration);
    }

	public String toJsonString() {
        return JacksonUtils.serializeObjectAsString(this);
    }

    public static EntitySchema createSchemaFromJsonString(String schemaJson)
            throws IOException {
        ObjectMapper mapper = ObjectMapperProvider.getForgivingObjectMapper();
        // A null, empty or whitespace-only string yields null rather than a parse error; malformed
        // JSON still throws IOException.
        if (StringUtils.isBlank(schemaJson)) {
            return null;
        }
        return mapper.readValue(schemaJson, EntitySchema.class);
    }

    public String evaluateDisplayString(EntityInstance entity) {
        // The display-string function is evaluated against this schema's properties and the given
        // entity; the result is cast, so a non-string result throws ClassCastException.
        return (String) EntityInstanceUtils.evalJavascriptFunction(getDisplayStringFunction(),
                getProperties(),
                entity);
    }

    public void mergeWith(EntitySchema parentRawSchema) {
        //1: properties
        HashMap<String, PropertyInfo> propsMap = new HashMap<>(parentRawSchema.getProperties());
        // The child's entries are added after the parent's, so on a shared name the child's
        // PropertyInfo replaces the parent's.
        propsMap.putAll(getProperties());
        setProperties0(propsMap);
        //2: extents
        for (Map.Entry<String, List<String>> entry : parentRawSchema.getExtents().entrySet()) {
            String extentkey = entry.getKey();
            List<String> parentSchemaExtentInfo = entry.getValue();
            List<String> myExtentInfo = getExtents().get(extentkey);
            // When only the parent has an extent, the parent's list object itself is put into this
            // schema, not a copy.
            if (myExtentInfo == null) {
                getExtents().put(extentkey, parentSchemaExtentInfo);
            } else {
                // Extents present on both sides are unioned into the child's own list, parent
                // entries first with duplicates dropped: parent [a, b] and child [b, c] give [a,
                // b, c].
                Set<String> set = new LinkedHashSet<>();
                set.addAll(parentSchemaExtentInfo);
                set.addAll(myExtentInfo);
                myExtentInfo.clear();
                myExtentInfo.addAll(set);
            }
        }
        //3: viewGroups
        List<ViewGroupInfo> newViewGroupList = new ArrayList<>();
        // View groups are rebuilt in order: each parent group in parent order, as a copy or merged
        // with the child's group of the same key, then child-only groups in child order; parent
        // [g1, g2] and child [g2, g3] give [g1, merged g2, g3].
        for (ViewGroupInfo parentViewGroupInfo : parentRawSchema.getViewGroups()) {
            String viewGroupKey = parentViewGroupInfo.getKey();
            ViewGroupInfo myViewGroupsInfo = getViewGroupsInfo(viewGroupKey);
            if (myViewGroupsInfo == null) {
                newViewGroupList.add(new ViewGroupInfo(parentViewGroupInfo));
            } else {
                ViewGroupInfo newViewGroupInfo = new ViewGroupInfo(myViewGroupsInfo);
                newViewGroupInfo.mergeWith(parentViewGroupInfo);
                newViewGroupList.add(newViewGroupInfo);
            }
        }
        for (ViewGroupInfo myViewGroupInfo : getViewGroups()) {
            String viewGroupKey = myViewGroupInfo.getKey();
            if (parentRawSchema.getViewGroupsInfo(viewGroupKey) == null) {
                // Child-only groups are added as the same objects, not copies.
                newViewGroupList.add(myViewGroupInfo);
            }
        }
        setViewGroups(newViewGroupList);
        //4: others
        if (StringUtils.isBlank(getDisplayStringFunction())) {
            // Only a blank display function is inherited; key, title, searchIndexDepth, aspects
            // and serviceDisabled keep this schema's values.
            setDisplayStringFunction(parentRawSchema.getDisplayStringFunction());
        }
    }
}
