/*
 * Adapts an EntityByExtuidFinder to EntityByDtoFinder for lookup only: a null DTO gives null, and
 * a missing uid or an unknown entity gives InvalidDtoException.
 */
package ir.galnemex.commons.api.search;

import ir.galnemex.commons.api.dto.UidProviderDTO;
import ir.galnemex.commons.model.EntityByExtuidFinder;
import ir.galnemex.commons.model.UIDProvider;

public class EntityByDtoFinder_ByUid<E extends UIDProvider, D extends UidProviderDTO> implements EntityByDtoFinder<E, D> {

	private final EntityByExtuidFinder<? extends E> finder;

	public EntityByDtoFinder_ByUid(EntityByExtuidFinder<? extends E> finder) {
		this.finder = finder;
	}

	@Override
	public E findByDto(D dto) throws InvalidDtoException {
		return EntityByDtoFinderUtil.findByUid(dto, finder);
	}
}
