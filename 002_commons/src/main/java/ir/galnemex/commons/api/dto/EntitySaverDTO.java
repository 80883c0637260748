package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

/**
 * Represents DTO (Data Transport Object) objects that are {@link SaverDTO}.
 * 
 */
public interface EntitySaverDTO<E extends UIDAndDisplayStringProvider> extends EntityDTO<E>, SaverDTO<E> {
}
