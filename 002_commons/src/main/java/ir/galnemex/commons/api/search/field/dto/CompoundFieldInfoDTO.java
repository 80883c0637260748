/*
 * Describes a field that holds a nested DTO. Its type is always "comp", and its fields property
 * lists the nested context's field DTOs.
 */
package ir.galnemex.commons.api.search.field.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.DtoFieldInfo;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Collection;

public class CompoundFieldInfoDTO extends AbstractFieldInfoDTO<DtoFieldInfo<?, ?>> {
    public CompoundFieldInfoDTO(DtoFieldInfo<?, ?> fieldInfo, String bundlePrefix, MessageTranslator messageTranslator) {
        super(fieldInfo, bundlePrefix, messageTranslator);
    }

    @Override
    public String getType() {
        return "comp";
    }

    /**
     * Rebuilt on every call, including from toStringData. The factory gets the prefix extended by
     * this key and a dot: prefix "search.user." and key "address" give "search.user.address.".
     */
    @JsonProperty
    public Collection<AbstractFieldInfoDTO<?>> getFields() {
        return FieldInfoDtoFactory.createFieldInfoDtoCollection(fieldInfo.getFieldInfoContext(), getBundlePrefix()
                + getKey()
                + ".", getMessageTranslator());
    }

    @Override
    protected String toStringData() {
        return new StringBuilder()
                .append(super.toStringData()).append(", ")
                .append("fields: ").append(getFields())
                .toString();
    }
}
