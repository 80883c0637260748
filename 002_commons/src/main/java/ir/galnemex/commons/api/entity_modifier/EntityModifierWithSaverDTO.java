/*
 * Applies an entity change by delegating to a SaverDTO: modify passes the target entity to the
 * held DTO's saveTo, so the DTO must be set first.
 */
package ir.galnemex.commons.api.entity_modifier;

import ir.galnemex.commons.api.dto.SaverDTO;
import ir.galnemex.commons.model.EntityModifier;

public class EntityModifierWithSaverDTO<T, S extends SaverDTO<T>> implements
		EntityModifier<T> {

	private S saverDTO;

	public S getSaverDTO() {
		return saverDTO;
	}

	public void setSaverDTO(S saverDTO) {
		this.saverDTO = saverDTO;
	}

	public EntityModifierWithSaverDTO(S entitySaverDTO) {
		super();
		this.setSaverDTO(entitySaverDTO);
	}

	@Override
	public void modify(T obj) throws BadDtoEntityModificationException {
		saverDTO.saveTo(obj);
	}

}
