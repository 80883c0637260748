/*
 * Collects user-facing messages, each a text paired with a SUCCESS, WARNING, INFO or ERROR type,
 * into a list that Jackson serializes as messages. Plain messages are stored exactly as given. The
 * i18n variants first pass a key and parameters through the MessageTranslator supplied at
 * construction. The static factories build an instance and add one translated message in a single
 * call.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.UI_MetadataDTO.MessageDTO.MessageType;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.List;

/**
 * DTO to provide UI metadata like internationalized messages which can be shown to users on UI.
 */
public class UI_MetadataDTO {
	/**
	 * Read only by addMessage_i18n, so an instance built with null still accepts plain messages
	 * but fails with NullPointerException on the i18n path.
	 */
	private MessageTranslator messageTranslator;

	public UI_MetadataDTO(MessageTranslator messageTranslator) {
		this.messageTranslator = messageTranslator;
	}

	/*
	 * List of MessageDTOs
	 */

	private List<MessageDTO> messages = new ArrayList<MessageDTO>();

	public @JsonProperty List<MessageDTO> getMessages() {
		return messages;
	}

	public void addMessageDTO(MessageDTO message) {
		messages.add(message);
	}

	public void clearMessages() {
		messages.clear();
	}

	public void addMessage(String text, MessageType type) {
		MessageDTO messageDTO = new MessageDTO(text, type);
		addMessageDTO(messageDTO);
	}

	/**
	 * The key and msgParams both go to the translator, and the translated text, not the key, is
	 * what ends up in the message list.
	 */
	public void addMessage_i18n(String msg, MessageType type, Object... msgParams) {
		String message = messageTranslator.getMessage(msg, msgParams);
		MessageDTO messageDTO = new MessageDTO(message, type);
		addMessageDTO(messageDTO);
	}

	/*
	 * Message DTO
	 */

	public static class MessageDTO {
		public static enum MessageType {
			SUCCESS, WARNING, INFO, ERROR
		}

		private String text;
		private MessageType type;

		public MessageDTO(String text, MessageType type) {
			super();
			this.text = text;
			this.type = type;
		}

		public @JsonProperty String getText() {
			return text;
		}

		public @JsonProperty MessageType getType() {
			return type;
		}
	}

	/*
	 * Convenience factory methods
	 */

	public static UI_MetadataDTO createWith_i18n(String msg, MessageType type, MessageTranslator messageTranslator, Object... msgParams) {
		UI_MetadataDTO dto = new UI_MetadataDTO(messageTranslator);
		dto.addMessage_i18n(msg, type, msgParams);
		return dto;
	}

	/**
	 * Calling addMessage_i18n with no parameters hands the translator an empty varargs array.
	 */
	public static UI_MetadataDTO createWith_i18n(String msg, MessageType type, MessageTranslator messageTranslator) {
		UI_MetadataDTO dto = new UI_MetadataDTO(messageTranslator);
		dto.addMessage_i18n(msg, type);
		return dto;
	}

}
