/*
 * Wraps a field descriptor as a JSON-serializable description for clients. It exposes the field's
 * type, its external name as the key, and a label resolved against a bundle prefix and a
 * translator.
 */
package ir.galnemex.commons.api.search.field.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;

public abstract class AbstractFieldInfoDTO<T extends FieldInfo<?>> {

	protected final T fieldInfo;
	private final String bundlePrefix;
	private final transient MessageTranslator messageTranslator;

	public String getBundlePrefix() {
		return this.bundlePrefix;
	}

	public MessageTranslator getMessageTranslator() {
		return this.messageTranslator;
	}

	public AbstractFieldInfoDTO(T fieldInfo, String bundlePrefix, MessageTranslator messageTranslator) {
		super();
		this.fieldInfo = fieldInfo;
		this.bundlePrefix = bundlePrefix;
		this.messageTranslator = messageTranslator;
	}

	@JsonProperty
	public abstract String getType();

	/**
	 * @return the external name of fieldInfo
	 */
	@JsonProperty
	public String getKey() {
		return this.fieldInfo.getExternalName();
	}

	@JsonProperty
	public String getLabel() {
		// No bundle key means no label. A key the utility marks as verbatim yields its label
		// directly, without translation. Otherwise the prefix and key are joined, so prefix
		// "order." and key "amount" look up "order.amount" through the translator.
		final String fieldBundleKey = this.fieldInfo.getBundleKey();
		if (fieldBundleKey == null)
			return null;
		return MessageServiceUtil.isVerbatimKey(fieldBundleKey) ? MessageServiceUtil.getVerbatimLabel(fieldBundleKey)
				: MessageServiceUtil.getSuffixMessage(this.bundlePrefix + fieldBundleKey, this.messageTranslator);
	}

	protected String toStringData() {
		return new StringBuilder().append("fieldInfo: ").append(this.fieldInfo).append(", ").append("bundlePrefix: ").append(this.bundlePrefix).toString();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" + toStringData() + "}";
	}
}
