/*
 * Helpers on paged lists that accept null: an emptiness test, the first item, and the whole
 * content as one page.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.Iterator;
import java.util.List;

public class PagedListUtil {

	/*
	 * Static methods
	 */
	
	public static <E> boolean isEmpty(PagedList<E> pagedList) {
		return pagedList == null || pagedList.getTotalSize() <= 0;
	}
	
	public static <E> E getFirst(PagedList<E> pagedList) {
		if (pagedList == null)
			return null;
		Iterator<E> it = pagedList.getItems(0, 1).iterator();
		return it.hasNext() ? it.next() : null;
	}
	
	public static <E> List<E> getFullList(PagedList<E> pagedList) {
		// Reads everything as one page, with the total narrowed to int for the page size.
		return pagedList.getItems(0, (int) pagedList.getTotalSize());
	}

}
