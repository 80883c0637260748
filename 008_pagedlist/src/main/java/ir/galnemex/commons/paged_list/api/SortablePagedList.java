/*
 * A paged list whose items can be reordered by a given comparator.
 */
package ir.galnemex.commons.paged_list.api;

import java.util.Comparator;

public interface SortablePagedList<E> extends PagedList<E> {

	public void sort(Comparator<E> comparator);

}
