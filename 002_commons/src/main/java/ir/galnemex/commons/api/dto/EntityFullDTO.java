package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

/**
 * Represents DTO (Data Transport Object) objects that are both {@link LoaderDTO} and {@link SaverDTO}.
 * 
 */
public interface EntityFullDTO<E extends UIDAndDisplayStringProvider> extends EntitySaverDTO<E>, EntityLoaderDTO<E>, EntityDTO<E> {
}
