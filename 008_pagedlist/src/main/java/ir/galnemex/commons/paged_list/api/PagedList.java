/*
 * A serializable, cloneable sequence that is read as pages by start index and size, and has a
 * known total.
 */
package ir.galnemex.commons.paged_list.api;

import java.io.Serializable;
import java.util.List;

public interface PagedList<E> extends Serializable, Cloneable {

	public List<E> getItems(long startItemIndex, int pageSize);

	public long getTotalSize();

	public PagedList<E> clone();

}
