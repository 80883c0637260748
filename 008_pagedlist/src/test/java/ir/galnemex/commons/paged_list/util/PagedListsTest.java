/*
 * Unit tests for the in-memory paged lists and their helpers: list- and array-backed lists, the
 * empty list, a list that chains others, PagedListUtil, and the iterator. They check how pages are
 * clipped at the end, how sorting and cloning behave, how null and empty lists are handled, how
 * null inner lists and negative page sizes are rejected, and how many fetches the iterator makes.
 */
package ir.galnemex.commons.paged_list.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PagedListsTest {

	/**
	 * Half-open: range(0, 10) yields 0 through 9.
	 */
	private static List<Integer> range(int from, int to) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = from; i < to; i++)
			l.add(i);
		return l;
	}

	@Test
	public void listAndArrayListsServePagesAndSortInPlace() {
		ListPagedList<Integer> list = ListPagedList.create(range(0, 10));
		assertEquals(Arrays.asList(3, 4, 5), list.getItems(3, 3));
		// Start 8 with size 5 over 10 items is clipped to the last two.
		assertEquals(Arrays.asList(8, 9), list.getItems(8, 5));
		// A start past the end gives an empty page rather than an error.
		assertEquals(Collections.emptyList(), list.getItems(12, 5));
		assertEquals(10, list.getTotalSize());

		Integer[] array = { 5, 1, 4 };
		ArrayPagedList<Integer> arrayList = ArrayPagedList.create(array);
		ArrayPagedList<Integer> copy = arrayList.clone();
		arrayList.sort(Collections.<Integer>reverseOrder());
		assertEquals(Arrays.asList(5, 4, 1), PagedListUtil.getFullList(arrayList));
		assertEquals(Integer.valueOf(5), array[0]);
		// the clone keeps its own array and order
		assertEquals(Arrays.asList(5, 1, 4), PagedListUtil.getFullList(copy));
	}

	@Test
	public void pagedListUtilTreatsNullAndEmptyListsAlike() {
		assertTrue(PagedListUtil.isEmpty(null));
		assertTrue(PagedListUtil.isEmpty(EmptyPagedList.<String>create()));
		assertNull(PagedListUtil.getFirst(EmptyPagedList.<String>create()));
		assertEquals("b", PagedListUtil.getFirst(ListPagedList.create(Arrays.asList("b", "a"))));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void macroListPagesAcrossItsInnerLists() {
		// The sizes are 4, 0 and 6, so the total is 10; page (2, 4) takes 2 and 3 from the first
		// list and 4 and 5 from the third, passing over the empty one.
		MacroPagedList<Integer> macro = new MacroPagedList<Integer>(ListPagedList.create(range(0, 4)),
				EmptyPagedList.<Integer>create(), ListPagedList.create(range(4, 10)));
		assertEquals(10, macro.getTotalSize());
		assertEquals(Arrays.asList(2, 3, 4, 5), macro.getItems(2, 4));
		// Clipped at the total: 7 plus 5 would reach 12, but only 7, 8 and 9 exist.
		assertEquals(Arrays.asList(7, 8, 9), macro.getItems(7, 5));
		// a negative start shortens the page: start -3 with size 5 gives the first two items
		assertEquals(Arrays.asList(0, 1), macro.getItems(-3, 5));
		// A start equal to the total gives an empty page.
		assertEquals(Collections.emptyList(), macro.getItems(10, 5));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void macroListRejectsNullListsAndNegativePageSizes() {
		MacroPagedList<Integer> macro = new MacroPagedList<Integer>();
		try {
			macro.add(null);
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			// The null is in second place, and the count asserted below is 0, so the valid first
			// list was not added either.
			macro.addAll(Arrays.<PagedList<Integer>>asList(ListPagedList.create(range(0, 1)), null));
			fail();
		} catch (NullPointerException expected) {
		}
		assertEquals(0, macro.internalListsCount());
		try {
			// A negative page size is refused outright instead of giving an empty page.
			macro.getItems(0, -1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void iteratorFetchesOnePagePerPageSizeItems() {
		final List<String> calls = new ArrayList<String>();
		// An anonymous subclass overrides the logging hook to record each fetch as start/size.
		LoggingPagedList<Integer> logged = new LoggingPagedList<Integer>(ListPagedList.create(range(0, 7))) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void log_getItems_call(long startItemIndex, int pageSize) {
				calls.add(startItemIndex + "/" + pageSize);
			}
		};
		List<Integer> seen = new ArrayList<Integer>();
		for (Integer i : PagedListIterator.createIterable(logged, 3))
			seen.add(i);
		assertEquals(range(0, 7), seen);
		// Seven items at page size 3 take three fetches at 0, 3 and 6, each asking for 3 even
		// though the last returns one item.
		assertEquals(Arrays.asList("0/3", "3/3", "6/3"), calls);
	}

}
