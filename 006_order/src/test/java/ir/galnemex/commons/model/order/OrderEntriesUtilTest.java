/*
 * Checks how OrderEntriesUtil merges new order entries into a list. New entries go first, an old
 * entry with the same key is dropped, an optional limit trims the tail, and duplicate removal
 * leaves a list that cannot shrink unchanged. keys renders a list as each key followed by + or -
 * for its direction, so each expectation reads in list order.
 */
package ir.galnemex.commons.model.order;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderEntriesUtilTest {

	private static String keys(List<OrderEntry> entries) {
		StringBuilder sb = new StringBuilder();
		for (OrderEntry e : entries)
			sb.append(e.getOrderKey()).append(e.getOrderDirection().isAscending() ? "+" : "-").append(' ');
		return sb.toString().trim();
	}

	@Test
	public void newEntriesGoFirstAndReplaceEntriesOfTheSameKey() {
		List<OrderEntry> entries = SimpleOrderEntryList.create("a", OrderDirection.ASCENDING)
				.add("b", OrderDirection.ASCENDING).getOrderEntries();
		OrderEntriesUtil.addToOrderEntries(entries, new SimpleOrderEntry("b", OrderDirection.DESCENDING),
				new SimpleOrderEntry("c", OrderDirection.ASCENDING));
		// b was second and ascending; the new b- replaces it, c+ follows, and a+ moves behind both
		// new entries.
		assertEquals("b- c+ a+", keys(entries));
	}

	@Test
	public void limitDropsEntriesFromTheTailAndNegativeMeansNoLimit() {
		List<OrderEntry> entries = new ArrayList<OrderEntry>();
		OrderEntriesUtil.addToOrderEntries(entries, Arrays.<OrderEntry>asList(new SimpleOrderEntry("x", OrderDirection.ASCENDING),
				new SimpleOrderEntry("y", OrderDirection.valueOf(false)), new SimpleOrderEntry("z", OrderDirection.ASCENDING)), -1);
		assertEquals("x+ y- z+", keys(entries));
		OrderEntriesUtil.addToOrderEntries(entries, Arrays.<OrderEntry>asList(new SimpleOrderEntry("z", OrderDirection.DESCENDING)), 2);
		// z- goes first and replaces z+. With limit 2 the list keeps z- and x+ and drops y- from
		// the tail.
		assertEquals("z- x+", keys(entries));
	}

	@Test
	public void duplicatesInAFixedSizeListAreLeftInPlace() {
		// Arrays.asList cannot shrink: the removal failure is caught and the list stays as it was.
		List<OrderEntry> fixed = Arrays.<OrderEntry>asList(new SimpleOrderEntry("k", OrderDirection.ASCENDING),
				new SimpleOrderEntry("k", OrderDirection.DESCENDING));
		OrderEntriesUtil.removeRedundantEntries(fixed);
		assertEquals("k+ k-", keys(fixed));
	}

}
