/*
 * Implements the lookup, add, update, delete and listing hooks of BaseAbstractResource by
 * forwarding each one to the BasicEntityMgr that the subclass returns. The manager is fetched
 * once, when the instance is built, and every hook reuses it.
 */
package ir.galnemex.commons.api.resource;

import ir.galnemex.commons.api.dto.EntityFullDTO;
import ir.galnemex.commons.api.entity_modifier.EntityModifierWithSaverDTO;
import ir.galnemex.commons.model.BasicEntityMgr;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.SimpleListAndTotalCount;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.paged_list.api.PagedList;

public abstract class BaseAbstractMgrBasedResource<E extends UIDAndDisplayStringProvider, D extends EntityFullDTO<E>>
	extends BaseAbstractResource<E, D> {
	
	// Might be null
	private final BasicEntityMgr<E> mgr = getMgr();
	
	/**
	 * Called from a field initializer of this class, so it runs before any subclass field is
	 * assigned; an implementation must not rely on subclass state.
	 */
	abstract protected BasicEntityMgr<E> getMgr();

	@Override
	protected E getByUid(String uid) {
		return mgr.getByExtuid(uid);
	}
	
	@Override
	protected E add(EntityModifierWithSaverDTO<E, D> entityModifier)
			throws EntityModificationException {
		return mgr.add(entityModifier);
	}
	
	@Override
	protected E update(String uid, EntityModifierWithSaverDTO<E, D> entityModifier)
			throws EntityObjectNotFoundException, EntityModificationException {
		return mgr.update(uid, entityModifier);
	}
	
	@Override
	protected E deleteByUid(String uid)
			throws EntityObjectNotFoundException, EntityModificationException {
		return mgr.deleteByExtuid(uid);
	}
	
	@Override
	protected ListAndTotalCount<E> getListAndTotalCount(long listStart, int listLength, SearchQuery searchQuery)
			throws InvalidSearchQueryException {
		// Without a query, the manager pages and counts directly; with a query, the search returns
		// a PagedList and SimpleListAndTotalCount.create applies the window to it.
		if (searchQuery == null) {
			return new SimpleListAndTotalCount<>(
					mgr.pageList(listStart, listLength),
					mgr.countAll()
				);
		} else {
			PagedList<E> pl = mgr.search(searchQuery);
			return SimpleListAndTotalCount.create(pl,
					listStart, listLength);
		}
	}

}
