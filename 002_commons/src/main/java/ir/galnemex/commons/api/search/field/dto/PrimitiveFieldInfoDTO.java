/*
 * Describes a scalar field to clients, adding its sortable flag and reporting the field's type key
 * as its type.
 */
package ir.galnemex.commons.api.search.field.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.util.i18n.MessageTranslator;

public class PrimitiveFieldInfoDTO extends AbstractFieldInfoDTO<PrimitiveFieldInfo<?>> {

    public PrimitiveFieldInfoDTO(PrimitiveFieldInfo<?> fieldInfo, String bundlePrefix, MessageTranslator messageTranslator) {
        super(fieldInfo, bundlePrefix, messageTranslator);
    }

    @JsonProperty
    public boolean isSortable() {
        return fieldInfo.isSortable();
    }

    /**
     * Once the type's default is in place, a FieldInfo_Integer built with a null typeKey reports
     * "int" here.
     */
    @Override
    public String getType() {
        return fieldInfo.getTypeKey();
    }
}
