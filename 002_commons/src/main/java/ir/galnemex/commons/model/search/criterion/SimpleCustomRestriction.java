/*
 * Search criterion that carries free-form string values keyed by field name and looks them up by
 * name.
 */
package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.HashMap;
import java.util.Map;

public class SimpleCustomRestriction extends AbstractSearchCriterion {


	/**
	 * Being a HashMap, adding a field name again overwrites its earlier value, and fields print in
	 * no fixed order.
	 */
	private Map<String, String> fieldValues = new HashMap<String, String>();

	public Map<String, String> getFieldValues() {
		return fieldValues;
	}

	public void addToFieldValues(String fieldName, String fieldValue) {
		this.fieldValues.put(fieldName, fieldValue);
	}

	/**
	 * Returns null both for an absent field and for a field stored with null; hasField tells these
	 * apart.
	 */
	public String getFieldValue(String fieldName) {
		return fieldValues.get(fieldName);
	}

	public boolean hasField(String fieldName) {
		return fieldValues.containsKey(fieldName);
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> stringData = super.toStringData();
		stringData.put("fieldValues", fieldValues);
		return stringData;
	}
}
