/*
 * Pages over a backing array that is held by reference. Reads copy a slice into a new list, sort
 * reorders the array itself, and clone gives the copy its own array.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.SortablePagedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ArrayPagedList<E> implements SortablePagedList<E> {

	/*
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * The internal array
	 */
	private E[] innerArray;

	public void setInnerArray(E[] innerArray) {
		this.innerArray = innerArray;
	}

	public E[] getInnerArray() {
		return innerArray;
	}

	/*
	 * Constructor
	 */
	public ArrayPagedList(E[] array) {
		setInnerArray(array);
	}

	/*
	 * The PagedList interface
	 */

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {
		E[] array = getInnerArray();
		List<E> items = new ArrayList<E>();
		// Example: with 10 elements, start 8 and size 5 give end 13, which is clamped to 10, so
		// items 8 and 9 are returned; a start at or past the length returns an empty list.
		long endIndex = startItemIndex + pageSize;
		if (endIndex > array.length)
			endIndex = array.length;
		for (long i = startItemIndex; i < endIndex; i++)
			items.add(array[(int) i]);
		return items;
	}

	@Override
	public long getTotalSize() {
		return getInnerArray().length;
	}

	@Override
	public ArrayPagedList<E> clone() {
		try {
			@SuppressWarnings("unchecked")
			ArrayPagedList<E> clone = (ArrayPagedList<E>) super.clone();
			if (innerArray != null)
				clone.innerArray = Arrays.copyOf(innerArray, innerArray.length);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone.");
		}
	}

	@Override
	public void sort(Comparator<E> comparator) {
		// Sorts in place, so an array passed to the constructor is reordered for its caller too.
		Arrays.sort(getInnerArray(), comparator);
	}

	/*
	 * creator
	 */

	public static <E> ArrayPagedList<E> create(E[] array) {
		return new ArrayPagedList<E>(array);
	}

}
