/*
 * Immutable criterion comparing one field with a fixed value by an operator. The value's type is
 * left open, so the tests use strings and integers alike. toStringData adds operator, field and
 * value for the text form.
 */
package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.Map;

/**
 * Compares one field with a value by the operator.
 */
public class SingleFieldValueRestriction<T> extends AbstractSearchCriterion {

	private final RestrictionOperator operator;

	public RestrictionOperator getOperator() {
		return operator;
	}

	private final String field;

	public String getField() {
		return field;
	}

	private final T value;

	public T getValue() {
		return value;
	}

	/**
	 * The field is the left operand: GE with "rank" and 1 matches rank >= 1.
	 */
	public SingleFieldValueRestriction(RestrictionOperator operator, String field, T value) {
		super();
		this.operator = operator;
		this.field = field;
		this.value = value;
	}

	@Override
	protected Map<String, Object> toStringData() {
		// Extends the parent's entries rather than replacing them.
		Map<String, Object> ret = super.toStringData();
		ret.put("operator", operator);
		ret.put("field", field);
		ret.put("value", value);
		return ret;
	}

}
