/*
 * Extends the paged list contract with a readable and writable list of order entries.
 */
package ir.galnemex.commons.paged_list.api;

import ir.galnemex.commons.model.order.OrderEntry;

import java.util.List;

public interface OrderedPagedList<E> extends PagedList<E> {

	public List<OrderEntry> getOrderEntries();

	public void setOrderEntries(List<OrderEntry> orderEntries);

}
