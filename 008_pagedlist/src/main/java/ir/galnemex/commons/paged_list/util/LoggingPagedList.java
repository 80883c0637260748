/*
 * Wraps another paged list and reports each call and its result around the delegated call,
 * printing to standard output unless a subclass overrides the logging hooks. Clone also clones the
 * wrapped list, so the copy and the original stop sharing it.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

public class LoggingPagedList<E> implements PagedList<E> {

	/*
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * The internal paged list
	 */
	private PagedList<E> innerPagedList;

	/*
	 * Constructor
	 */

	public LoggingPagedList(PagedList<E> pagedList) {
		innerPagedList = pagedList;
	}

	/*
	 * To be overridden as needed by sub-classes
	 */

	protected void log_getItems_call(long startItemIndex, int pageSize) {
		// This hook runs before delegating; overriding it changes or silences the message without
		// touching the delegation.
		System.out.println("getItems (" + startItemIndex + ", " + pageSize + ")");
	}

	protected void log_getItems_return(List<E> items) {
		System.out.println("returning items: " + items);
	}

	protected void log_getTotalSize_call() {
		System.out.println("getTotalSize()");
	}

	protected void log_getTotalSize_return(long totalSize) {
		System.out.println("totalSize: " + totalSize);
	}

	/*
	 * The PagedList interface
	 */

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {
		log_getItems_call(startItemIndex, pageSize);
		// The items list from the wrapped list is logged and returned as is, without copying.
		List<E> items = innerPagedList.getItems(startItemIndex, pageSize);
		log_getItems_return(items);
		return items;
	}

	@Override
	public long getTotalSize() {
		log_getTotalSize_call();
		long totalSize = innerPagedList.getTotalSize();
		log_getTotalSize_return(totalSize);
		return totalSize;
	}

	@Override
	public LoggingPagedList<E> clone() {
		try {
			@SuppressWarnings("unchecked")
			LoggingPagedList<E> copy = (LoggingPagedList<E>) super.clone();
			// The wrapped list must be non-null here, since its own clone is called.
			copy.innerPagedList = innerPagedList.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * Creator
	 */

	public static <E> LoggingPagedList<E> create(PagedList<E> pagedList) {
		return new LoggingPagedList<E>(pagedList);
	}

}
