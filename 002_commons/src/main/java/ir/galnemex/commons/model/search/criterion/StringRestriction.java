package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.Map;

/**
 * Matches when the field contains the value as a substring, whatever the letter case.
 */
public class StringRestriction extends AbstractSearchCriterion {

	private final String field;

	public String getField() {
		return field;
	}

	private final String value;

	public String getValue() {
		return value;
	}

	public StringRestriction(String field, String value) {
		super();
		this.field = field;
		this.value = value;
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> ret = super.toStringData();
		ret.put("field", field);
		ret.put("value", value);
		return ret;
	}

}
