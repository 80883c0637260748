/*
 * Static helpers that index entities by extuid and turn collections of extuid strings into
 * entities through an EntityByExtuidFinder. The resolving overloads all lead into one core method
 * and differ only in the collection they fill and in how they treat a null uid collection.
 */
package ir.galnemex.commons.model;

import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EntityUtils {

	/**
	 * An entity with the same extuid as an earlier one replaces it, so only the last duplicate is
	 * kept.
	 */
	public static <E extends UIDProvider> Map<String, E> getUidMap(Iterable<E> objs) {
		Map<String, E> map = new HashMap<String, E>();
		for (E e : objs) {
			map.put(e.getExtuid(), e);
		}
		return map;
	}

	/**
	 * Resolves each uid in iteration order and appends the result to the caller's collection,
	 * which is itself returned. Null uids leave it unchanged; the first uid the finder cannot find
	 * aborts with EntityObjectNotFoundException, and entities added before it stay in the
	 * collection.
	 */
	public static <E extends UIDProvider, C extends Collection<E>> C getEntitiesFromUidCollection(final Collection<String> uids, final C entityCollection,
	                                                                                              final EntityByExtuidFinder<? extends E> finder) throws EntityObjectNotFoundException {
		if (uids != null) {
			for (String uid : uids) {
				entityCollection.add(finder.getExistingByExtuid(uid));
			}
		}
		return entityCollection;
	}

	public static <E extends UIDProvider> Collection<E> getEntitiesFromUidCollection(final Collection<String> uids,
	                                                                                 final EntityByExtuidFinder<? extends E> finder) throws EntityObjectNotFoundException {
		// Fills a new ArrayList, so duplicate uids give duplicate entries.
		return getEntitiesFromUidCollection(uids, new ArrayList<E>(CollectionsUtil.getSize(uids)), finder);
	}

	public static <E extends UIDProvider> Collection<E> getEntitiesFromUidCollection_Nullable(final Collection<String> uids,
	                                                                                           final EntityByExtuidFinder<? extends E> finder) throws EntityObjectNotFoundException {
		// Null input yields null rather than a collection.
		if (uids == null) {
			return null;
		}
		return getEntitiesFromUidCollection(uids, finder);
	}

	public static <E extends UIDProvider> Collection<E> getEntitiesFromUidCollection_NotNull(final Collection<String> uids,
	                                                                                          final EntityByExtuidFinder<? extends E> finder) throws EntityObjectNotFoundException {
		// Null input is refused with an unchecked exception before any lookup runs.
		if (uids == null) {
			throw new IllegalArgumentException("Given collection of UIDs is null.");
		}
		return getEntitiesFromUidCollection(uids, finder);
	}

}
