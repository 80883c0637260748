/*
 * Presents a PagedList of one element type as a PagedList of another by fetching each page from an
 * inner list and converting it. getItems asks the inner list for the same range and passes the
 * page through transformList, which by default maps transformItem over each item, while the total
 * size passes straight through. The two static factories return private subclasses that plug in
 * either an item-level or a list-level Transformer. The inner list must be set, through the
 * constructor or the setter, before getItems or getTotalSize is called.
 */
package ir.galnemex.commons.paged_list.util;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Transformer;

public class TransformedPagedList<E, A> implements PagedList<E> {

	private static final long serialVersionUID = 1L;

	private PagedList<A> innerPagedList;

	public PagedList<A> getInnerPagedList() {
		return innerPagedList;
	}

	public void setInnerPagedList(PagedList<A> innerPagedList) {
		this.innerPagedList = innerPagedList;
	}

	public TransformedPagedList(PagedList<A> innerPagedList) {
		setInnerPagedList(innerPagedList);
	}

	public TransformedPagedList() {
	}

	/**
	 * Hook for converting one item; the base version returns null, so subclasses override this or
	 * transformList.
	 */
	protected E transformItem(A item) {
		return null;
	}

	/**
	 * Keeps the inner page's order and size: an inner page of three items yields three converted
	 * items in the same positions.
	 */
	protected List<E> transformList(List<A> items) {
		List<E> res = new ArrayList<E>();
		for (A a : items)
			res.add(transformItem(a));
		return res;
	}

	@Override
	public List<E> getItems(long startItemIndex, int pageSize) {
		return transformList(getInnerPagedList().getItems(startItemIndex, pageSize));
	}

	@Override
	public long getTotalSize() {
		return getInnerPagedList().getTotalSize();
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransformedPagedList<E, A> clone() {
		try {
			// super.clone gives a shallow copy, so the copy is then given its own clone of the
			// inner list instead of the same reference; transformer fields in the subclasses stay
			// shared.
			TransformedPagedList<E, A> clone = (TransformedPagedList<E, A>) super.clone();
			PagedList<A> ipl = getInnerPagedList();
			if (ipl != null)
				clone.innerPagedList = ipl.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Could not clone.");
		}
	}

	/**
	 * Supplies only the per-item step, so the inherited transformList still builds the result list
	 * item by item.
	 */
	private static final class TransformedPagedListWithItemTransformer<E, I> extends TransformedPagedList<E, I> {
		private static final long serialVersionUID = 1L;

		private final Transformer<I, E> itemTransformer;

		private TransformedPagedListWithItemTransformer(PagedList<I> innerPagedList, Transformer<I, E> itemTransformer) {
			super(innerPagedList);
			this.itemTransformer = itemTransformer;
		}

		@Override
		protected E transformItem(I item) {
			return itemTransformer.transform(item);
		}
	}

	public static <E, I> TransformedPagedList<E, I> createWithItemTransformer(PagedList<I> innerPagedList, Transformer<I, E> itemTransformer) {
		return new TransformedPagedListWithItemTransformer<E, I>(innerPagedList, itemTransformer);
	}

	/**
	 * Replaces the whole-list step, so the Transformer receives the inner page as one list and its
	 * result is returned as is, with no per-item call.
	 */
	private static final class TransformedPagedListWithListTransformer<E, I> extends TransformedPagedList<E, I> {
		private static final long serialVersionUID = 1L;

		private final Transformer<List<I>, List<E>> itemTransformer;

		private TransformedPagedListWithListTransformer(PagedList<I> innerPagedList, Transformer<List<I>, List<E>> itemTransformer) {
			super(innerPagedList);
			this.itemTransformer = itemTransformer;
		}

		@Override
		protected List<E> transformList(List<I> items) {
			return itemTransformer.transform(items);
		}
	}

	public static <E, I> TransformedPagedList<E, I> createWithListTransformer(PagedList<I> innerPagedList,
			Transformer<List<I>, List<E>> itemTransformer) {
		return new TransformedPagedListWithListTransformer<E, I>(innerPagedList, itemTransformer);
	}
}
