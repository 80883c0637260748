/*
 * Shared uid-based lookup for the EntityByDtoFinder implementations; it requires a non-null uid
 * and turns a failed lookup into InvalidDtoException.
 */
package ir.galnemex.commons.api.search;

import ir.galnemex.commons.api.dto.UidProviderDTO;
import ir.galnemex.commons.model.EntityByExtuidFinder;
import ir.galnemex.commons.model.EntityByExtuidFinderOrCreator;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.UIDProvider;

public class EntityByDtoFinderUtil {

	private EntityByDtoFinderUtil() {
	}
	
	private static <D extends UidProviderDTO> String getRequiredUid(D dto) throws InvalidDtoException {
		String uid = dto.getUid();
		// Only null is rejected; an empty uid string is passed on to the finder.
		if (uid == null)
			throw new InvalidDtoException("uid is not provided.");
		return uid;
	}

	public static <E extends UIDProvider, D extends UidProviderDTO> E findByUid(D dto, EntityByExtuidFinder<? extends E> finder) throws InvalidDtoException {
		// A null DTO yields null rather than an exception, unlike findOrCreateByUid.
		if (dto == null)
			return null;

		try {
			return finder.getExistingByExtuid(getRequiredUid(dto));
		} catch (EntityObjectNotFoundException e) {
			throw new InvalidDtoException("Could not find an existing entity by the given dto using its uid.", e);
		}
	}

	public static <E extends UIDProvider, D extends UidProviderDTO> E findOrCreateByUid(D dto,
			EntityByExtuidFinderOrCreator<E> finder, boolean creationAllowed) throws InvalidDtoException {
		// There is no null-DTO guard here, because getRequiredUid dereferences dto directly.
		return finder.getOrCreateByExtuid(getRequiredUid(dto), creationAllowed);
	}
}
