/*
 * Mutable holder of items and a total count, filled through setters or the constructor, or taken
 * as one window from a PagedList.
 */
package ir.galnemex.commons.model;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

public class SimpleListAndTotalCount<T> implements ListAndTotalCount<T> {

	private List<T> items;

	public void setItems(List<T> items) {
		this.items = items;
	}

	@Override
	public List<T> getItems() {
		return items;
	}

	/**
	 * Stays 0 if the no-argument constructor is used and setTotalCount is never called.
	 */
	private long totalCount;

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	public SimpleListAndTotalCount() {
		super();
	}

	public SimpleListAndTotalCount(List<T> items, long totalCount) {
		super();
		setItems(items);
		setTotalCount(totalCount);
	}

	public static <T> SimpleListAndTotalCount<T> create(
			PagedList<T> pl, long listStart, int listLength) {
		// Asks the paged list for the requested window and keeps its full total, so listStart 20
		// and listLength 10 store that window beside the overall size.
		return new SimpleListAndTotalCount<T>(
				pl.getItems(listStart, listLength), pl.getTotalSize());
	}

}
