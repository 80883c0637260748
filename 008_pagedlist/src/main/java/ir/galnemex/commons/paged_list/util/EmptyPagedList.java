/*
 * A paged list with no items that still keeps order entries, so it can stand in wherever a
 * sortable or ordered paged list is expected.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.paged_list.api.OrderedPagedList;
import ir.galnemex.commons.paged_list.api.SortablePagedList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EmptyPagedList<E> implements SortablePagedList<E>, OrderedPagedList<E> {

	/*
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Order entries
	 */
	private List<OrderEntry> orderEntries;

	/*
	 * Constructor
	 */
	public EmptyPagedList() {
	}

	/*
	 * PagedList interface
	 */

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {
		// Ignores both arguments and returns a fresh mutable list on each call, so callers may add
		// to the result without affecting other calls.
		return new ArrayList<E>();
	}

	@Override
	public long getTotalSize() {
		return 0L;
	}

	@Override
	public EmptyPagedList<E> clone() {
		try {
			// The field-by-field copy shares the same order entries list object with the original.
			@SuppressWarnings("unchecked")
			EmptyPagedList<E> clone = (EmptyPagedList<E>) super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone.");
		}
	}

	/*
	 * SortablePagedList interface
	 */

	@Override
	public void sort(Comparator<E> comparator) {
	}

	/*
	 * OrderedPagedList interface
	 */

	@Override
	public void setOrderEntries(List<OrderEntry> orderEntries) {
		// Stores the reference as given; null is accepted and is returned by the getter.
		this.orderEntries = orderEntries;
	}

	@Override
	public List<OrderEntry> getOrderEntries() {
		return orderEntries;
	}

	/*
	 * Creator
	 */

	public static <E> EmptyPagedList<E> create() {
		return new EmptyPagedList<E>();
	}

}
