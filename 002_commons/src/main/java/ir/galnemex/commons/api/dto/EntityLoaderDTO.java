package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;

/**
 * Represents DTO (Data Transport Object) objects that are {@link LoaderDTO}.
 * 
 */
public interface EntityLoaderDTO<E extends UIDAndDisplayStringProvider> extends EntityDTO<E>, LoaderDTO<E> {
}
