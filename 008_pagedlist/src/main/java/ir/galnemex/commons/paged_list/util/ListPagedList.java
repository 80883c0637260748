/*
 * Pages over a caller-supplied list that is held by reference. Reads copy a slice into a new list,
 * sort reorders the backing list, and clone gives the copy its own list.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.SortablePagedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListPagedList<E> implements SortablePagedList<E> {

	/*
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * The internal list
	 */
	private List<E> innerList;

	public void setInnerList(List<E> innerList) {
		this.innerList = innerList;
	}

	public List<E> getInnerList() {
		return innerList;
	}

	/*
	 * Constructor
	 */
	public ListPagedList(List<E> list) {
		setInnerList(list);
	}

	/*
	 * The PagedList interface
	 */

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {
		List<E> list = getInnerList();
		List<E> items = new ArrayList<E>();
		// The end is clamped to the size: with 4 elements, start 2 and size 10 return elements 2
		// and 3; a start at or beyond the size yields an empty list.
		long endIndex = startItemIndex + pageSize;
		if (endIndex > list.size())
			endIndex = list.size();
		for (long i = startItemIndex; i < endIndex; i++)
			items.add(list.get((int) i));
		return items;
	}

	@Override
	public long getTotalSize() {
		return getInnerList().size();
	}

	@Override
	public ListPagedList<E> clone() {
		try {
			@SuppressWarnings("unchecked")
			ListPagedList<E> clone = (ListPagedList<E>) super.clone();
			if (innerList != null)
				clone.innerList = new ArrayList<E>(innerList);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone.");
		}
	}

	@Override
	public void sort(Comparator<E> comparator) {
		// Sorts the backing list in place, so that list must be modifiable.
		Collections.sort(getInnerList(), comparator);
	}

	/*
	 * creator
	 */

	public static <E> ListPagedList<E> create(List<E> list) {
		return new ListPagedList<E>(list);
	}

}
