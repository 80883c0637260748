/*
 * Gives search criteria a toString made of the simple class name followed by the toStringData
 * entries.
 */
package ir.galnemex.commons.model.search;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractSearchCriterion implements SearchCriterion {

	protected Map<String, Object> toStringData() {
		// Insertion order is kept, so subclass fields print in the order they were added.
		return new LinkedHashMap<String, Object>();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + toStringData();
	}

}
