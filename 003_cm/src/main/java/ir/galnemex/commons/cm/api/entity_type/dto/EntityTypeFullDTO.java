/*
 * Moves an entity type between its model object and a flat, JSON-facing form. loadFrom fills the
 * DTO from an EntityType and serializes its raw or processed schema into a string. saveTo writes
 * the DTO back onto an EntityType and looks up the parent by key. The fields that saveTo skips
 * when blank or null let a partial request leave those values on the target unchanged.
 */
package ir.galnemex.commons.cm.api.entity_type.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.apache.commons.lang3.StringUtils;

public class EntityTypeFullDTO {
    private String key;
    /**
     * True only after setKey has been called. loadFrom and the constructor assign the key field
     * directly, so a DTO loaded from a model still reports false until setKey is called.
     */
    private boolean __key_modified;
    private String icon;
    private String name;
    private String parentEntityTypeKey;
    private String schema;
    private String docxExportTemplate;
    private String hotkey;
    private boolean weak;
    private Boolean archive;

    @JsonProperty
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.__key_modified = true;
        this.key = key;
    }

    public boolean is__key_modified() {
        return __key_modified;
    }

    @JsonProperty
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty
    public String getParentEntityTypeKey() {
        return parentEntityTypeKey;
    }

    public void setParentEntityTypeKey(String parentEntityTypeKey) {
        this.parentEntityTypeKey = parentEntityTypeKey;
    }

    @JsonProperty
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @JsonProperty
    public String getDocxExportTemplate() {
        return docxExportTemplate;
    }

    public void setDocxExportTemplate(String docxExportTemplate) {
        this.docxExportTemplate = docxExportTemplate;
    }

    @JsonProperty
    public String getHotkey() {
        return hotkey;
    }

    public void setHotkey(String hotkey) {
        this.hotkey = hotkey;
    }

    @JsonProperty
    public boolean isWeak() {
        return weak;
    }

    public void setWeak(boolean weak) {
        this.weak = weak;
    }

    @JsonProperty
    public Boolean isArchive() {
        return archive;
    }

    public void setArchive(Boolean archive) {
        this.archive = archive;
    }

    public EntityTypeFullDTO() {

    }

    public EntityTypeFullDTO(EntityType entityType, boolean useRawSchema) {
        loadFrom(entityType, useRawSchema);
    }

    /**
     * Key, name, schema, hotkey, template and weak are always written, even when null or false.
     * Icon, parent and archive are written only when supplied, so, for example, a null archive
     * keeps the target's current archive value.
     */
    public void saveTo(EntityType entityType) {
        entityType.setKey(getKey());
        entityType.setName(getName());

        // A blank icon keeps the target's existing icon and does not clear it.
        if (StringUtils.isNotBlank(getIcon()))
            entityType.setIcon(getIcon());

        // A blank parent key leaves the current parent in place; it cannot detach one. A key that
        // does not resolve stops the save with a not-found response, and by then key and name have
        // already been set on the target.
        if (StringUtils.isNotBlank(getParentEntityTypeKey())) {
            EntityType parentEntityType = EntityTypeMgr.getInstance().getByKey(getParentEntityTypeKey());
            if (parentEntityType == null) {
                throw ResponseException.createWithStatus_NotFound("EntityType with key = " + getParentEntityTypeKey()
                        + " not found");
            }
            entityType.setParentEntityType(parentEntityType);
        }

        // The schema string goes in as the raw schema, whether it was loaded from the raw or the
        // processed form.
        entityType.setRawJsonSchema(getSchema());
        entityType.setHotkey(getHotkey());
        entityType.setDocxExportTemplate(getDocxExportTemplate());
        entityType.setWeak(isWeak());
        if (isArchive() != null)
            entityType.setArchive(isArchive());
    }

    /**
     * The icon is only assigned when non-blank, so reusing this DTO for a second entity type
     * without an icon keeps the first one's icon.
     */
    public void loadFrom(EntityType entityType, boolean useRawSchema) {
        this.key = entityType.getKey();
        this.name = entityType.getName();
        if (StringUtils.isNotBlank(entityType.getIcon()))
            this.icon = entityType.getIcon();

        EntityType parentEntityType = entityType.getParentEntityType();
        if (parentEntityType == null) {
            this.parentEntityTypeKey = null;
        } else {
            this.parentEntityTypeKey = parentEntityType.getKey();
        }

        // The flag chooses which schema goes into the string form: the raw schema as stored, or
        // the processed one.
        EntitySchema entitySchema;
        if (useRawSchema)
            entitySchema = entityType.getRawEntitySchema();
        else
            entitySchema = entityType.getProcessedEntitySchema();
        this.schema = JacksonUtils.serializeObjectAsString(entitySchema);

        this.hotkey = entityType.getHotkey();
        this.docxExportTemplate = entityType.getDocxExportTemplate();
        this.weak = entityType.isWeak();
        this.archive = entityType.isArchive();
    }
}
