/*
 * Helpers that merge new order entries into an ordered paged list. Each reads the list's current
 * entries, passes them to OrderEntriesUtil, and then stores the same list back.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.model.order.OrderEntriesUtil;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.paged_list.api.OrderedPagedList;

import java.util.List;

public class OrderedPagedListUtil {

	/*
	 * Static methods
	 */

	public static <E> void addToOrderEntries(OrderedPagedList<E> orderedPagedList, List<OrderEntry> newOrderEntries) {
		List<OrderEntry> orderEntries = orderedPagedList.getOrderEntries();
		// The current list is handed over as read, with no null check or copy, and the setter then
		// gets that same reference back.
		OrderEntriesUtil.addToOrderEntries(orderEntries, newOrderEntries);
		orderedPagedList.setOrderEntries(orderEntries);
	}

	public static <E> void addToOrderEntries(OrderedPagedList<E> orderedPagedList, OrderEntry... newOrderEntries) {
		List<OrderEntry> orderEntries = orderedPagedList.getOrderEntries();
		OrderEntriesUtil.addToOrderEntries(orderEntries, newOrderEntries);
		orderedPagedList.setOrderEntries(orderEntries);
	}

	public static <E> void addToOrderEntries(OrderedPagedList<E> orderedPagedList, List<OrderEntry> newOrderEntries,
			int orderEntiesLimit) {
		List<OrderEntry> orderEntries = orderedPagedList.getOrderEntries();
		// Same steps as above, with the limit passed through to OrderEntriesUtil unchanged.
		OrderEntriesUtil.addToOrderEntries(orderEntries, newOrderEntries, orderEntiesLimit);
		orderedPagedList.setOrderEntries(orderEntries);
	}

}
