/*
 * Pairs a list of items with a separate long total count.
 */
package ir.galnemex.commons.model;

import java.util.List;

public interface ListAndTotalCount<T> {

	List<T> getItems();

	long getTotalCount();

}
