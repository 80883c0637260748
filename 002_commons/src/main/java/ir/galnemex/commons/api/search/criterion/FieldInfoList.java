/*
 * Collects the field infos of one dotted field path, in order. Once finalized, it exposes the last
 * one typed as L, plus the search expression joined from every entry. Callers must add() each
 * segment and then call finalizeList(). Until finalizeList() has returned true, every getter
 * throws IllegalStateException, because last stays null.
 */
package ir.galnemex.commons.api.search.criterion;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

public class FieldInfoList<L extends FieldInfo<?>> {

	public FieldInfoList(Class<L> lastFieldInfoClass) {
		super();
		this.lastFieldInfoClass = lastFieldInfoClass;
	}

	private Class<L> lastFieldInfoClass;

	private List<FieldInfo<?>> list = new ArrayList<>();
	/**
	 * Stays null until a successful finalizeList(); checkForFinalizeCall uses it as the finalized
	 * flag.
	 */
	private L last = null;
	private String searchExpression = null;

	/**
	 * It must be called for consecutive fields.
	 */
	public void add(FieldInfo<?> fieldInfo) {
		if (fieldInfo == null) {
			throw new IllegalArgumentException("given fieldInfo is null.");
		}
		list.add(fieldInfo);
	}

	/**
	 * It must be called at the end.
	 *
	 * @throws IllegalStateException if called before add()
	 */
	@SuppressWarnings("unchecked")
	public boolean finalizeList() {
		if (list.isEmpty()) {
			throw new IllegalStateException("add() must be called before this method.");
		}
		FieldInfo<?> l = CollectionsUtil.getLast(list);
		// Returning false leaves last and searchExpression unset, so the list stays unfinalized
		// and the caller decides how to report the mismatch.
		if (!lastFieldInfoClass.isInstance(l)) {
			return false;
		}
		last = (L) l;
		/*
		 * Generating search-expression.
		 */
		searchExpression = RestrictionFactoryUtil.getSearchExpression(list);
		return true;
	}

	private void checkForFinalizeCall() {
		if (last == null) {
			throw new IllegalStateException("finalizeList() must be called before this method.");
		}
	}

	public L getLast() {
		checkForFinalizeCall();
		return last;
	}

	public String getSearchExpression() {
		checkForFinalizeCall();
		return searchExpression;
	}

	public List<FieldInfo<?>> getList() {
		checkForFinalizeCall();
		return list;
	}

}
