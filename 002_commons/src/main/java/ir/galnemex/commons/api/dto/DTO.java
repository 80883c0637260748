package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

/**
 * 
 * Deprecated: use {@link EntityDTO} instead.
 * 
 * Represents DTO (Data Transport Object) objects, which are loaded from database entities, and used in representational layer. They have a uid field, which can also be used as an
 * identifier of the DTO.
 * 
 */
@Deprecated
public interface DTO<E extends UIDAndDisplayStringProvider> extends EntityDTO<E> {
	
}
