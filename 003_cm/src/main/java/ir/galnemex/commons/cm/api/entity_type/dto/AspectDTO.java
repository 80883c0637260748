/*
 * Carries one aspect's name and label, read from the aspect's PropertyInfo, together with a flag
 * saying whether the aspect is added automatically. Jackson serializes the three values through
 * the annotated getters.
 */
package ir.galnemex.commons.cm.api.entity_type.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.cm.aspect.Aspect;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;

public class AspectDTO {
    private String aspectName;

    private String aspectLabel;

    private boolean autoAdd;

    /**
     * @return Name of {@link Aspect}
     */
    @JsonProperty
    public String getAspectName() {
        return aspectName;
    }

    public void setAspectName(String aspectName) {
        this.aspectName = aspectName;
    }

    /**
     * @return The label assigned to {@link Aspect}
     */
    @JsonProperty
    public String getAspectLabel() {
        return aspectLabel;
    }

    public void setAspectLabel(String aspectLabel) {
        this.aspectLabel = aspectLabel;
    }

    /**
     * @return Is this {@link Aspect} going to be added automatically
     */
    @JsonProperty
    public boolean isAutoAdd() {
        return autoAdd;
    }

    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd = autoAdd;
    }

    /**
     * Copies the name and label out of the aspect's PropertyInfo and takes autoAdd from the
     * caller, so one Aspect can give DTOs with different flags. The aspect and its PropertyInfo
     * must be non-null.
     */
    public AspectDTO(Aspect aspect, boolean autoAdd) {
        PropertyInfo aspectPropertyInfo = aspect.getPropertyInfo();
        setAspectName(aspectPropertyInfo.getName());
        setAspectLabel(aspectPropertyInfo.getLabel());
        setAutoAdd(autoAdd);
    }
}
