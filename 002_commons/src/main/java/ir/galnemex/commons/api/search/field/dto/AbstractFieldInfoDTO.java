/*
 * Wraps a field description for JSON output to a client. Key, type and a translated label are the
 * properties marked for serialization. The bundle prefix and translator are kept so the label can
 * be resolved on demand. Compound subclasses pass them, with an extended prefix, down to their
 * nested fields. toString follows the same toStringData pattern as the field descriptions.
 */
package ir.galnemex.commons.api.search.field.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;

public abstract class AbstractFieldInfoDTO<T extends FieldInfo<?>> {

    protected final T fieldInfo;
    private final String bundlePrefix;
    /**
     * Marked transient, so Java serialization leaves it out. getLabel and nested DTOs use it.
     */
    private final transient MessageTranslator messageTranslator;

    public String getBundlePrefix() {
        return bundlePrefix;
    }

    public MessageTranslator getMessageTranslator() {
        return messageTranslator;
    }

    public AbstractFieldInfoDTO(T fieldInfo, String bundlePrefix, MessageTranslator messageTranslator) {
        this.fieldInfo = fieldInfo;
        this.bundlePrefix = bundlePrefix;
        this.messageTranslator = messageTranslator;
    }

    /**
     * Each subclass names its kind here. A compound DTO always answers "comp", and a primitive one
     * answers its field's type key.
     */
    @JsonProperty
    public abstract String getType();

    @JsonProperty
    public String getKey() {
        return fieldInfo.getExternalName();
    }

    @JsonProperty
    public String getLabel() {
        // With no bundle key there is no label. Verbatim keys are shown as they are. Other keys
        // are looked up under prefix plus key: prefix "search.user." and key "name" give
        // "search.user.name".
        final String fieldBundleKey = fieldInfo.getBundleKey();
        if (fieldBundleKey == null)
            return null;
        return MessageServiceUtil.isVerbatimKey(fieldBundleKey) ? MessageServiceUtil.getVerbatimLabel(fieldBundleKey)
                : MessageServiceUtil.getSuffixMessage(bundlePrefix + fieldBundleKey, messageTranslator);
    }

    protected String toStringData() {
        return new StringBuilder()
                .append("fieldInfo: ").append(fieldInfo).append(", ")
                .append("bundlePrefix: ").append(bundlePrefix)
                .toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                toStringData() +
                "}";
    }
}
