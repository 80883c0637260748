/*
 * Search criterion that limits one named field to a range between a low and a high value of type
 * T, set through setters or the three-argument constructor.
 */
package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.Map;

public class FieldRangeRestriction<T> extends AbstractSearchCriterion {

	private String field;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	private T value_Low;

	public T getValue_Low() {
		return value_Low;
	}

	public void setValue_Low(T value_Low) {
		this.value_Low = value_Low;
	}

	private T value_High;

	public T getValue_High() {
		return value_High;
	}

	public void setValue_High(T value_High) {
		this.value_High = value_High;
	}

	public FieldRangeRestriction() {
		super();
	}

	public FieldRangeRestriction(String field, T value_Low, T value_High) {
		super();
		setField(field);
		setValue_Low(value_Low);
		setValue_High(value_High);
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> ret = super.toStringData();
		ret.put("field", field);
		ret.put("value_Low", value_Low);
		ret.put("value_High", value_High);
		return ret;
	}

}
