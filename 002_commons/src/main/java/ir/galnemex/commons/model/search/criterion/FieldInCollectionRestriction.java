/*
 * Immutable criterion pairing a field name with the values it may take. Searchers read both
 * through getters, and toStringData adds them to the parent's map for the text form.
 */
package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.Collection;
import java.util.Map;

/**
 * Matches when the value of the field is one of the collection's values.
 */
public class FieldInCollectionRestriction<T> extends AbstractSearchCriterion {

	private final String field;

	public String getField() {
		return field;
	}

	private final Collection<T> collection;

	public Collection<T> getCollection() {
		return collection;
	}

	public FieldInCollectionRestriction(String field, Collection<T> collection) {
		super();
		this.field = field;
		// The collection is stored as given, not copied, so changes made to it later show in this
		// criterion.
		this.collection = collection;
	}

	@Override
	protected Map<String, Object> toStringData() {
		// Extends the parent's entries rather than replacing them.
		Map<String, Object> ret = super.toStringData();
		ret.put("field", field);
		ret.put("collection", collection);
		return ret;
	}

}
