/*
 * Collects user-facing messages, each a text with a severity type, in a list that is serialized
 * through getMessages. A text is either added as given or first passed through the
 * MessageTranslator supplied at construction. createWith_i18n builds an instance that holds one
 * translated message.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.List;

public class UI_MetadataDTO {
	
	private MessageTranslator messageTranslator;
	
	/**
	 * Initialised at declaration, so adding and clearing work without any setup call.
	 */
	private List<MessageDTO> messages = new ArrayList<>();
	
	/**
	 * @return the messages
	 */
	@JsonProperty
	public List<MessageDTO> getMessages() {
		return messages;
	}

	public void addMessageDTO(MessageDTO message) {
		messages.add(message);
	}
	
	public void clearMessages() {
		messages.clear();
	}
	
	public void addMessage(String text, MessageDTO.MessageType type) {
		MessageDTO messageDTO = new MessageDTO(text, type);
		addMessageDTO(messageDTO);
	}
	
	public void addMessage_i18n(String msg, MessageDTO.MessageType type) {
		// Needs a non-null translator from the constructor; msg is passed to it and the returned
		// text is stored.
		String message = messageTranslator.getMessage(msg);
		MessageDTO messageDTO = new MessageDTO(message, type);
		addMessageDTO(messageDTO);
	}
	
	public UI_MetadataDTO (MessageTranslator messageTranslator) {
		this.messageTranslator = messageTranslator;
	}

	public static class MessageDTO {
		
		private String text;
		private MessageType type;
		
		/**
		 * @return the text
		 */
		@JsonProperty
		public String getText() {
			return text;
		}

		/**
		 * @return the type
		 */
		@JsonProperty
		public MessageType getType() {
			return type;
		}

		public static enum MessageType {
			SUCCESS,
			WARNING,
			INFO,
			ERROR
		}
		
		public MessageDTO (String text, MessageType type) {
			this.text = text;
			this.type = type;
		}

	}
	
	public static UI_MetadataDTO createWith_i18n(
			String msg, 
			MessageDTO.MessageType type,
			MessageTranslator messageTranslator) {
		UI_MetadataDTO dto = new UI_MetadataDTO(messageTranslator);
		dto.addMessage_i18n(msg, type);
		return dto;
	}
	
}//c
