/*
 * Wraps a Jackson ObjectNode of field values together with the EntityType that describes it, plus
 * an optional snapshot revision that selects an older schema. Schema-dependent calls such as
 * getPropertyInfo, evaluateDisplayString and addToMultipleField reparse the processed JSON schema
 * on every call through getProcessedEntitySchema. Field reads and writes go straight to the
 * ObjectNode, so they change the node handed in. Enrichment is delegated to an
 * EntityEnrichmentManager bean from the Spring context. Custom Jackson serializer and deserializer
 * classes control the JSON form.
 */
package ir.galnemex.commons.cm.model.entity_instance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_instance.jackson.EntityInstanceDeserializer;
import ir.galnemex.commons.cm.model.entity_instance.jackson.EntityInstanceSerializer;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityEnrichmentManager;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr;
import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections4.iterators.IteratorIterable;
import org.apache.log4j.Logger;

@JsonSerialize(using = EntityInstanceSerializer.class)
@JsonDeserialize(using = EntityInstanceDeserializer.class)
public class EntityInstance implements BaseEntityInterface {

    private transient static final Logger logger = Logger.getLogger(EntityInstance.class);

    /**
     * The live field map. Apart from getUid and toString, the accessors dereference it without a
     * null check.
     */
    private ObjectNode data;
    /**
     * Stays null after the ObjectNode-only constructor or a null key. getEntityTypeKey,
     * getDataFieldNames, toString and every schema method need it set.
     */
    private EntityType entityType;
    
    /**
     * Null selects the type's current processed schema. A number selects the schema stored in that
     * revision's snapshot.
     */
    private Integer snapshotRevision;

    public ObjectNode getData() {
        return data;
    }

    public void setData(ObjectNode data) {
        this.data = data;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Integer getSnapshotRevision() {
        return snapshotRevision;
    }

    public void setSnapshotRevision(Integer snapshotRevision) {
        this.snapshotRevision = snapshotRevision;
    }

    public EntityInstance(ObjectNode _data) {
        super();
        data = _data;
        entityType = null;
    }

    /**
     * Resolves the type through EntityTypeMgr. A null key leaves entityType null and only logs a
     * warning with a stack trace.
     */
    public EntityInstance(String entityTypeKey, ObjectNode _data) {
        super();
        data = _data;
        if( entityTypeKey != null) {
            entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
        } else {
            logger.warn("creating an EntityInstance with an entityTypekey that has no EntityType! EntityTypeKey" + entityTypeKey, new Exception("For StackTrace"));
        }
    }

    public EntityInstance(EntityType entityType, ObjectNode _data) {
        super();
        data = _data;
        this.entityType = entityType;
    }

    /**
     * Copies only the entity type, not the snapshot revision, so the new instance reads the
     * current schema.
     */
    public EntityInstance(EntityInstance entityInstance, ObjectNode _data) {
        super();
        data = _data;
        entityType = entityInstance.getEntityType();
    }

    /**
     * Copies the entity type and pins the schema to the given snapshot revision.
     */
    public EntityInstance(EntityInstance entityInstance, ObjectNode _data, int _snapshotRevision) {
        super();
        data = _data;
        entityType = entityInstance.getEntityType();
        snapshotRevision = _snapshotRevision;
    }

    public String getEntityTypeKey() {
        return getEntityType().getKey();
    }

    public EntitySchema getEntitySchema() {
        return getProcessedEntitySchema();
    }

    /**
     * Iterates the node's own field names, special and aspect fields included.
     */
    public Iterable<String> getAllFieldNames() {
        return new IteratorIterable<>(data.fieldNames());
    }

    /**
     * Copies the names into a list, then removes every special field name and each configured
     * aspect's property name. For example, if _uid is a special field and tags is an aspect
     * property, fields _uid, name and tags yield [name].
     */
    public Iterable<String> getDataFieldNames() {
        List<String> fieldNamesList = IteratorUtils.toList(data.fieldNames());
        for (SpecialField specialField : SpecialFieldManager.getInstance().getSpecialFieldList()) {
            fieldNamesList.remove(specialField.getFieldName());
        }
        for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects()) {
            fieldNamesList.remove(configuredAspect.getAspect().getPropertyName());
        }
        return fieldNamesList;
    }

    /**
     * Throws PropertyNotFoundException instead of returning null when the schema lacks the name.
     */
    public PropertyInfo getPropertyInfo(String propertyName) {
        PropertyInfo propertyInfo = getProcessedEntitySchema().getProperties().get(propertyName);
        if (propertyInfo == null) {
            throw new PropertyNotFoundException(getEntityTypeKey(), propertyName);
        }
        return propertyInfo;
    }
    
    public PropertyInstance getPropertyInstance(String propertyName) {
        return new PropertyInstance(propertyName, this);
    }

    public String evaluateDisplayString() {
        return getEntitySchema().evaluateDisplayString(this);
    }

    /**
     * Picks the schema source from snapshotRevision, then parses it anew each time with no
     * caching. A parse IOException is rethrown unchecked as IllegalStateException.
     */
    public EntitySchema getProcessedEntitySchema() {

        // Get the json schema form and parse it to EntitySchema
        String processedEntitySchemaString = null;
        if (snapshotRevision == null) {
            processedEntitySchemaString = getEntityType().getProcessedJsonSchema();
        } else {
            processedEntitySchemaString = EntityTypeSnapshotMgr.getInstance()
                    .getByEntityTypeAndRevisionNumber(getEntityType(), snapshotRevision).getProcessedJsonSchema();
        }
        try {
            return EntitySchema.createSchemaFromJsonString(processedEntitySchemaString);
        } catch (IOException e) {
            throw new IllegalStateException("provided schema is not a valid json", e);
        }
    }

    public String getExtuid() {
        return getUid();
    }
    
    /**
     * Returns null when data is null or has no _uid. Otherwise it returns the value as text, so a
     * numeric 42 gives "42".
     */
    public String getUid() {
    	if(data == null)
    		return null;
        JsonNode uidData = data.get("_uid");
        if (uidData == null) {
            return null;
        }
        return uidData.asText(); 
    }

    /**
     * Prefers the stored _displayString. It evaluates from the schema only when that field is
     * missing or fails JacksonUtils.isNotNull.
     */
    public String getDisplayString() {
        JsonNode displayStringNode = get("_displayString");
        if (JacksonUtils.isNotNull(displayStringNode)) {
            return displayStringNode.asText();
        } else {
            return evaluateDisplayString();
        }
    }

    public <T> T get(String fieldName, Class<T> clazz) throws JsonProcessingException {
        JsonNode jsonNode = get(fieldName);
        return JacksonUtils.deserilizeObject(jsonNode, clazz);
    }

    public <T> List<T> getList(String fieldName, Class<T> clazz) throws JsonProcessingException {
        return JacksonUtils.convertToList(get(fieldName), clazz);
    }
    
    public void set(String fieldName, Object fieldData) {
        set(fieldName, JacksonUtils.serializeObjectAsJsonNode(fieldData));
    }
    
    /**
     * Needs the schema to mark the field multiple. A missing or null value becomes a new
     * one-element array. An existing array is appended in place and stored again. Any other value
     * is rejected. For example, tags ["a"] plus "b" gives ["a","b"].
     */
    public void addToMultipleField(String fieldName, Object singleFieldData) {
        if (!getPropertyInfo(fieldName).isMultiple()) {
            throw new IllegalArgumentException(
                    "trying to add a singleFieldData to field '" + fieldName + "' which is not multiple");
        }
        JsonNode singleFieldDataNode = JacksonUtils.serializeObjectAsJsonNode(singleFieldData);
        JsonNode currentValue = get(fieldName);
        if (JacksonUtils.isNull(currentValue)) {
            ArrayNode newValue = JacksonUtils.createEmptyArrayNode();
            newValue.add(singleFieldDataNode);
            set(fieldName, newValue);
            return;
        }
        if (!currentValue.isArray()) {
            throw new IllegalArgumentException("The entity instance has a not null|array value in '" + fieldName
                    + "' . value: " + currentValue);
        }
        ArrayNode newValue = (ArrayNode) currentValue;
        newValue.add(singleFieldDataNode);
        set(fieldName, newValue);
    }

    /**
     * Shallow merge: each top-level field of the argument replaces the same field here, fields
     * absent from it are kept, and nested objects are not merged.
     */
    public void overrideData(ObjectNode data) {
        for (String fieldName : new IteratorIterable<>(data.fieldNames())) {
            set(fieldName, data.get(fieldName));
        }
    }

    /**
     * Fetched from the initialized Spring context on every call rather than held in a field.
     */
    private EntityEnrichmentManager getEntityEnrimentManager() {
        return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityEnrichmentManager.class);
    }

    public EntityInstance getEnrichedInstance(String extent, boolean hasAccessToDeletedEntities) {
        return getEntityEnrimentManager().doEnrichment(this, extent, hasAccessToDeletedEntities);
    }

    public EntityInstance getEnrichedInstanc(EntityInstance entity_raw, String extent, int depth, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException {
        return getEntityEnrimentManager().doEnrichment(this, extent, depth, hasAccessToDeletedEntities);
    }

    public boolean has(String fieldName) {
        return data.has(fieldName);
    }

    public void set(String fieldName, JsonNode value) {
        data.set(fieldName, value);
    }

    public void put(String fieldName, String value) {
        data.put(fieldName, value);
    }

    public void put(String propName, int value) {
        data.put(propName, value);
    }

    public void put(String propName, boolean b) {
        data.put(propName, b);
    }

    public void put(String propName, long l) {
        data.put(propName, l);
    }
    
    public JsonNode get(String fieldName) {
        return data.get(fieldName);
    }

    public void remove(String fieldName) {
        data.remove(fieldName);
    }

    /**
     * Removes every listed field in one call. Names that are not present are skipped.
     */
    public void remove(List<String> removeList) {
        data.remove(removeList);
    }

    /**
     * Returns null when data is null. At debug level it includes the full JSON; otherwise it shows
     * only the type key and uid.
     */
    @Override
    public String toString() {
        if( data == null )
            return null;
        if (logger.isDebugEnabled()) {
            return "EntityInstance (" + getEntityTypeKey() + ") \ndata:" + data.toString();
        } else {
            return "EntityInstance (" + getEntityTypeKey() + ", uid:" + getUid() + ")";
        }
    }

}
