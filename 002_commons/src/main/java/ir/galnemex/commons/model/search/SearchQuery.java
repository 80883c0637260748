/*
 * Mutable search request holding an ordered list of criteria and an ordered list of order entries,
 * each appended one at a time.
 */
package ir.galnemex.commons.model.search;

import ir.galnemex.commons.model.order.OrderEntry;

import java.util.ArrayList;
import java.util.List;

public class SearchQuery {

	private final List<SearchCriterion> criteria = new ArrayList<SearchCriterion>();

	/**
	 * Returns the field itself, so callers changing the list change the query.
	 */
	public List<SearchCriterion> getCriteria() {
		return criteria;
	}

	public void addToCriteria(SearchCriterion criterion) {
		criteria.add(criterion);
	}

	private final List<OrderEntry> orderEntries = new ArrayList<OrderEntry>();

	public List<OrderEntry> getOrderEntries() {
		return orderEntries;
	}

	public void addToOrderEntries(OrderEntry orderEntry) {
		orderEntries.add(orderEntry);
	}

	@Override
	public String toString() {
		// Builds SearchQuery{criteria: [ then one tab-indented line for each criterion, then ],
		// orderEntries: [ with one line for each entry, and closes with ]}; empty lists leave the
		// brackets with nothing between them.
		StringBuilder res = new StringBuilder(getClass().getSimpleName() + "{" +
				"criteria: [\n");
		for (SearchCriterion sc : criteria) {
			res.append("\t").append(sc).append("\n");
		}
		res.append("], orderEntries: [\n");
		for (OrderEntry oe : orderEntries) {
			res.append("\t").append(oe).append("\n");
		}
		res.append("]}");
		return res.toString();
	}

}
