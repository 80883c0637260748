/*
 * Adapts an EntityByExtuidFinderOrCreator to EntityByDtoFinder: each lookup reads the DTO's uid
 * and asks the wrapped finder to fetch or create the entity.
 */
package ir.galnemex.commons.api.search;

import ir.galnemex.commons.api.dto.UidProviderDTO;
import ir.galnemex.commons.model.EntityByExtuidFinderOrCreator;
import ir.galnemex.commons.model.UIDProvider;

public class EntityByDtoFinderOrCreator_ByUid<E extends UIDProvider, D extends UidProviderDTO> implements EntityByDtoFinder<E, D> {

	private final EntityByExtuidFinderOrCreator<E> finder;

	public EntityByDtoFinderOrCreator_ByUid(EntityByExtuidFinderOrCreator<E> finder) {
		this.finder = finder;
	}

	/**
	 * Subclasses can return false to forbid creation; the flag is read again on every findByDto
	 * call.
	 */
	protected boolean isCreationAllowed() {
		return true;
	}

	@Override
	public E findByDto(D dto) throws InvalidDtoException {
		return EntityByDtoFinderUtil.findOrCreateByUid(dto, finder, isCreationAllowed());
	}
}
