/*
 * Joins several paged lists end to end into one logical sequence, so that a global index maps to a
 * position inside one of the parts. The parts are kept in an ordered list that list-style methods
 * edit, and each of those methods rejects null parts. Reads walk the parts in order, skipping
 * whole parts to find the start and then pulling the rest of the page from the parts that follow.
 * The total is recomputed from the parts on each call.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class MacroPagedList<E> implements PagedList<E> {

	/*
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * The internal lists
	 */
	private List<PagedList<E>> internalLists = new ArrayList<PagedList<E>>();

	/*
	 * Internal lists related stuff
	 */

	private void checkForNullElements(Collection<? extends PagedList<E>> pagedLists, String exceptionMessage) {
		// Scans the whole collection before anything is added, so a null anywhere leaves the parts
		// unchanged.
		for (PagedList<E> pl : pagedLists)
			if (pl == null)
				throw new NullPointerException(exceptionMessage);
	}

	public void add(int index, PagedList<E> element) {
		if (element == null)
			throw new NullPointerException("Given element is null.");
		internalLists.add(index, element);
	}

	public boolean add(PagedList<E> e) {
		if (e == null)
			throw new NullPointerException("Given element is null.");
		return internalLists.add(e);
	}

	public boolean addAll(Collection<? extends PagedList<E>> pagedLists) {
		checkForNullElements(pagedLists, "The collection contains null elements.");
		return internalLists.addAll(pagedLists);
	}

	public boolean addAll(int index, Collection<? extends PagedList<E>> pagedLists) {
		checkForNullElements(pagedLists, "The collection contains null elements.");
		return internalLists.addAll(index, pagedLists);
	}

	public void clear() {
		internalLists.clear();
	}

	public PagedList<E> get(int index) {
		return internalLists.get(index);
	}

	public boolean isEmpty() {
		return internalLists.isEmpty();
	}

	public Iterator<PagedList<E>> iterator() {
		return internalLists.iterator();
	}

	public ListIterator<PagedList<E>> listIterator() {
		return internalLists.listIterator();
	}

	public ListIterator<PagedList<E>> listIterator(int index) {
		return internalLists.listIterator(index);
	}

	public PagedList<E> remove(int index) {
		return internalLists.remove(index);
	}

	public PagedList<E> set(int index, PagedList<E> element) {
		if (element == null)
			throw new NullPointerException("Given element is null.");
		return internalLists.set(index, element);
	}

	public int internalListsCount() {
		return internalLists.size();
	}

	/**
	 * Hands out the parts list itself rather than a copy, so later edits to this object show
	 * through it.
	 */
	public Iterable<PagedList<E>> getInteralListsIterable() {
		return internalLists;
	}

	/*
	 * Constructor
	 */

	public MacroPagedList(@SuppressWarnings("unchecked") PagedList<E>... pagedLists) {
		List<PagedList<E>> l = Arrays.asList(pagedLists);
		checkForNullElements(l, "Given element is null.");
		internalLists.addAll(l);
	}

	/*
	 * The PagedList interface
	 */

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {

		/*
		 * handle special conditions
		 */
		if (pageSize == 0)
			return Collections.emptyList();
		if (pageSize < 0)
			throw new IllegalArgumentException("Invalid pageSize: " + pageSize);
		// A negative start shortens the page by the part that falls before index 0: start -2 with
		// size 5 becomes start 0 with size 3.
		if (startItemIndex < 0) {
			pageSize += startItemIndex;
			startItemIndex = 0;
			if (pageSize <= 0)
				return Collections.emptyList();
		}

		/*
		 * find the start internal list and adjust the start index
		 */
		Iterator<PagedList<E>> it = internalLists.iterator();
		PagedList<E> cur = null;
		while (it.hasNext()) {
			cur = it.next();
			long curTotalSize = cur.getTotalSize();
			// A part of size zero never passes this test and is skipped. Example: parts of sizes 3
			// and 4 with start 5 pass over the first part, which leaves start 2 inside the second.
			if (startItemIndex < curTotalSize)
				break;
			startItemIndex -= curTotalSize;
			cur = null;
		}
		if (cur == null) // no internal list contains the start index
			return Collections.emptyList();

		/*
		 * fetch the items from all the internal lists
		 */
		List<E> result = new ArrayList<E>();
		while (true) {
			List<E> includedItems = cur.getItems(startItemIndex, pageSize);
			int includedItemsCount = includedItems.size();
			result.addAll(includedItems);
			// Only the first part read begins partway through; every later part is read from its
			// own index 0.
			startItemIndex = 0;
			// Continuing the example, size 3 takes two items from the second part and leaves 1; no
			// further part exists, so two items are returned.
			pageSize -= includedItemsCount;
			if (pageSize == 0)
				break;
			cur = null;
			if (it.hasNext())
				cur = it.next();
			else {
				break;
			}
		}

		return result;
	}

	@Override
	public long getTotalSize() {
		long sum = 0;
		for (PagedList<E> pl : internalLists)
			sum += pl.getTotalSize();
		return sum;
	}

	@Override
	public MacroPagedList<E> clone() {
		// The copy gets its own parts list but holds the same part objects, which are not cloned.
		@SuppressWarnings("unchecked")
		PagedList<E> array[] = new PagedList[internalLists.size()];
		return new MacroPagedList<E>(internalLists.toArray(array));
	}

}
