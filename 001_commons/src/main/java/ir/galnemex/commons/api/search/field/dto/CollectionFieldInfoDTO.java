/*
 * Describes a collection field to clients, with type "collection" and a nested description of its
 * elements.
 */
package ir.galnemex.commons.api.search.field.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.CollectionFieldInfo;
import ir.galnemex.commons.util.i18n.MessageTranslator;

public class CollectionFieldInfoDTO extends AbstractFieldInfoDTO<CollectionFieldInfo<?, ?>> {

	public CollectionFieldInfoDTO(CollectionFieldInfo<?, ?> fieldInfo, String bundlePrefix, MessageTranslator messageTranslator) {
		super(fieldInfo, bundlePrefix, messageTranslator);
	}

	@Override
	public String getType() {
		return "collection";
	}

	@JsonProperty
	public AbstractFieldInfoDTO<?> getElementFieldInfo() {
		// Builds a new element DTO on each call and nests the prefix, so prefix "" and key "tags"
		// put the element labels under "tags.".
		return FieldInfoDtoFactory.createFieldInfoDto(((CollectionFieldInfo<?, ?>) this.fieldInfo).getElementFieldInfo(), getBundlePrefix() + getKey() + ".",
				getMessageTranslator());
	}

	@Override
	protected String toStringData() {
		return super.toStringData() + ", " + "elementFieldInfo: " + getElementFieldInfo();
	}
}
