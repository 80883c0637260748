/*
 * Iterates over a paged list one item at a time while fetching it one page at a time into a
 * buffer. The buffer is filled on the first call to next after it is empty, and it is cleared once
 * the index passes the last buffered item. hasNext checks the total size only while the buffer is
 * empty.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.Iterator;
import java.util.List;

public class PagedListIterator<E> implements Iterator<E> {

	/*
	 * final data-members
	 */
	private final PagedList<E> pagedList;
	private final int pageSize;

	/*
	 * mutable data-members
	 */
	private long index;
	/**
	 * Null means no page is buffered; pageStartIndex is then -1, and it is valid only while this
	 * field is set.
	 */
	private List<E> pagedData; // the buffer
	private long pageStartIndex;

	/*
	 * Constructor
	 */

	public PagedListIterator(PagedList<E> pagedList, int pageSize, long startIndex) {
		this.pagedList = pagedList;
		this.pageSize = pageSize;
		this.index = startIndex;
		this.pageStartIndex = -1; // for safety
		this.pagedData = null; // for safety
	}

	public PagedListIterator(PagedList<E> pagedList, int pageSize) {
		this(pagedList, pageSize, 0);
	}

	public PagedListIterator(PagedList<E> pagedList) {
		this(pagedList, 1);
	}

	@Override
	public boolean hasNext() {
		if (pagedData == null)
			return index < pagedList.getTotalSize();
		// A non-null buffer always holds at least one unread item, because next clears it as soon
		// as it is used up.
		return true;
	}

	@Override
	public E next() {

		if (pagedData == null) {
			pageStartIndex = index;
			pagedData = pagedList.getItems(pageStartIndex, pageSize);
		}

		// Example: page size 3 over 5 items. The first call buffers items 0 to 2, the third call
		// reaches index 3 and clears the buffer, and the fourth call fetches a short page holding
		// items 3 and 4.
		E result = pagedData.get((int) (index - pageStartIndex));

		index++;

		if (index - pageStartIndex >= pagedData.size()) {
			pagedData = null;
			pageStartIndex = -1; // for safety
		}

		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove is not supported.");
	}

	public boolean isBufferEmpty() {
		return pagedData == null;
	}

	/*
	 * Iterable
	 */

	private final class SelfIterable implements Iterable<E> {
		@Override
		public Iterator<E> iterator() {
			// Returns this same iterator on every call, so a second loop over the iterable resumes
			// where the first one stopped instead of restarting.
			return PagedListIterator.this;
		}
	}

	public Iterable<E> createSelfIterable() {
		return new SelfIterable();
	}

	/*
	 * Object methods
	 */

	@Override
	public String toString() {
		return new StringBuilder()
			.append(getClass().getSimpleName())
			.append("{")
			.append("pagedList: ").append(pagedList)
			.append(", ").append("pageSize: ").append(pageSize)
			.append(", ").append("index: ").append(index)
			.append("}")
			.toString();
	}

	/*
	 * Creators
	 */

	public static <E> PagedListIterator<E> create(PagedList<E> pagedList, int pageSize, long startIndex) {
		return new PagedListIterator<E>(pagedList, pageSize, startIndex);
	}

	public static <E> PagedListIterator<E> create(PagedList<E> pagedList, int pageSize) {
		return new PagedListIterator<E>(pagedList, pageSize);
	}

	public static <E> PagedListIterator<E> create(PagedList<E> pagedList) {
		return new PagedListIterator<E>(pagedList);
	}

	public static <E> Iterable<E> createIterable(PagedList<E> pagedList, int pageSize, long startIndex) {
		return create(pagedList, pageSize, startIndex).createSelfIterable();
	}

	public static <E> Iterable<E> createIterable(PagedList<E> pagedList, int pageSize) {
		return create(pagedList, pageSize).createSelfIterable();
	}

	public static <E> Iterable<E> createIterable(PagedList<E> pagedList) {
		return create(pagedList).createSelfIterable();
	}

}
