/*
 * Immutable criterion comparing two fields of one item. field1 is the left operand and field2 the
 * right, as the Mongo test shows with rank <= owner.na"me. toStringData adds all three values for
 * the text form.
 */
package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;

import java.util.Map;

/**
 * Compares the values of two fields of the same item by the operator.
 */
public class InterFieldsRestriction extends AbstractSearchCriterion {

	private final RestrictionOperator operator;

	public RestrictionOperator getOperator() {
		return operator;
	}

	private final String field1;

	public String getField1() {
		return field1;
	}

	private final String field2;

	public String getField2() {
		return field2;
	}

	public InterFieldsRestriction(RestrictionOperator operator, String field1, String field2) {
		super();
		this.operator = operator;
		this.field1 = field1;
		// Field names are kept as given; dotted paths such as "owner.name" are split into nested
		// lookups by the Mongo converter.
		this.field2 = field2;
	}

	@Override
	protected Map<String, Object> toStringData() {
		// Extends the parent's entries rather than replacing them.
		Map<String, Object> ret = super.toStringData();
		ret.put("operator", operator);
		ret.put("field1", field1);
		ret.put("field2", field2);
		return ret;
	}

}
