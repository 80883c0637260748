/*
 * Holds the key and the name to give a new entity type that is made by duplicating an existing
 * one, with both exposed to Jackson through the annotated getters.
 */
package ir.galnemex.commons.cm.api.entity_type.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DuplicateEntityTypeDto {
    private String newEntityTypeKey;
    private String newEntityTypeName;

    @JsonProperty
    public String getNewEntityTypeKey() {
        return newEntityTypeKey;
    }

    public void setNewEntityTypeKey(String newEntityTypeKey) {
        this.newEntityTypeKey = newEntityTypeKey;
    }

    @JsonProperty
    public String getNewEntityTypeName() {
        return newEntityTypeName;
    }

    public void setNewEntityTypeName(String newEntityTypeName) {
        this.newEntityTypeName = newEntityTypeName;
    }

}
