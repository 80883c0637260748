/*
 * Checks that a transformed list maps each item of the page it reads from the inner list and
 * reports the inner total size.
 */
package ir.galnemex.commons.paged_list.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TransformedPagedListTest {

	@Test
	public void pagesOfTheInnerListAreTransformed() {
		TransformedPagedList<String, Integer> items = TransformedPagedList.createWithItemTransformer(
				ListPagedList.create(Arrays.asList(1, 2, 3)), i -> "#" + i);
		// Starting at offset 1 and asking for up to 5 items from 3 gives indexes 1 and 2, i.e.
		// "#2" and "#3".
		assertEquals(Arrays.asList("#2", "#3"), items.getItems(1, 5));
		assertEquals(3, items.getTotalSize());
	}

}
