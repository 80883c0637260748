/*
 * Applies a JSON document to an entity by routing it through a wrapper DTO. The JSON is held as a
 * parsed tree, either given directly or parsed from a string at construction. modify first hands
 * the target entity to the DTO. It then reads the tree with a Jackson reader set to update that
 * same DTO rather than build a new one.
 */
package ir.galnemex.commons.api.entity_modifier;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.galnemex.commons.api.dto.EntityWrapperDTO;
import ir.galnemex.commons.model.EntityModifier;

import java.io.IOException;

public class EntityJsonModifierWithWrapperDTO<T, S extends EntityWrapperDTO<T>>
		implements EntityModifier<T> {

	private JsonNode jsonNode;
	private S entityWrappedDTO;

	public void setJsonNode(JsonNode jsonNode) {
		this.jsonNode = jsonNode;
	}

	public JsonNode getJsonNode() {
		return jsonNode;
	}

	public S getItemDTO() {
		return entityWrappedDTO;
	}

	public void setItemDTO(S savingDTO) {
		this.entityWrappedDTO = savingDTO;
	}

	public EntityJsonModifierWithWrapperDTO(JsonNode node, S entityWrappedDTO) {
		super();
		this.setJsonNode(node);
		this.setItemDTO(entityWrappedDTO);
	}

	/**
	 * Parse failures surface as IOException from the string constructor, not as
	 * BadJsonEntityModificationException.
	 */
	private static JsonNode createObjectNode(String jsonString)
			throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readTree(jsonString);
	}

	public EntityJsonModifierWithWrapperDTO(String jsonObject, S itemDTO)
			throws IOException {
		this(createObjectNode(jsonObject), itemDTO);
	}

	private static ObjectMapper objectMapper = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	@Override
	public void modify(T obj) throws BadJsonEntityModificationException {
		// Must come before the read so that the DTO wraps this call's entity when the JSON is
		// applied.
		entityWrappedDTO.setWrappedEntity(obj);
		try {
			objectMapper.readerForUpdating(entityWrappedDTO).treeToValue(
					jsonNode, entityWrappedDTO.getClass());
		} catch (JsonProcessingException e) {
			throw new BadJsonEntityModificationException(e);
		}
	}

}
