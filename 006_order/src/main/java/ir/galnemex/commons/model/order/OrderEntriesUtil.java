/*
 * Static helpers that keep a list of order entries as a priority list. New entries go to the
 * front, later entries that repeat a key are dropped, and the tail can be trimmed to a size limit.
 */
package ir.galnemex.commons.model.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrderEntriesUtil {

	public static void removeRedundantEntries(List<OrderEntry> orderEntries) {
		try {
			Set<String> uniqueOrderKeys = new HashSet<String>();
			// The first entry for each key is kept and later ones are removed through the
			// iterator; keys are compared with equals.
			for (Iterator<OrderEntry> it = orderEntries.iterator(); it.hasNext(); ) {
				OrderEntry entry = it.next();
				String orderKey = entry.getOrderKey();
				if (uniqueOrderKeys.contains(orderKey))
					it.remove();
				else
					uniqueOrderKeys.add(orderKey);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	public static void limitOrderEntries(List<OrderEntry> orderEntries, int limit) {
		// A negative limit leaves the list untouched; otherwise entries are dropped from the end,
		// so a limit of 2 on three entries removes the third.
		if (limit >= 0)
			while (orderEntries.size() > limit)
				orderEntries.remove(orderEntries.size() - 1);
	}

	public static void addToOrderEntries(List<OrderEntry> orderEntries, List<OrderEntry> newOrderEntries) {
		// With the dedupe below, a new entry replaces an older one with the same key: [a, b DESC]
		// plus [b ASC] gives [b ASC, a].
		orderEntries.addAll(0, newOrderEntries); // Add to the head
		removeRedundantEntries(orderEntries);
	}

	public static void addToOrderEntries(List<OrderEntry> orderEntries, OrderEntry... newOrderEntries) {
		addToOrderEntries(orderEntries, Arrays.asList(newOrderEntries));
	}

	public static void addToOrderEntries(List<OrderEntry> orderEntries, List<OrderEntry> newOrderEntries, int orderEntiesLimit) {
		addToOrderEntries(orderEntries, newOrderEntries);
		limitOrderEntries(orderEntries, orderEntiesLimit);
	}

	public static List<OrderEntry> emptyOrderEntryList() {
		return new ArrayList<OrderEntry>();
	}

}
