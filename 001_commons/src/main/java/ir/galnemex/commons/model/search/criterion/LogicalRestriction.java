package ir.galnemex.commons.model.search.criterion;

import ir.galnemex.commons.model.search.AbstractSearchCriterion;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.util.SimpleJava;

import java.util.Collection;
import java.util.Map;

/**
 * {@code LogicalRestriction} instances offer means of applying {@code AND}
 * and {@code OR} operations on a set of previously built
 * {@link SearchCriterion} instances.
 */
public class LogicalRestriction extends AbstractSearchCriterion {

	private LogicalOperator operator;
	/**
	 * Kept as the same collection reference that was passed in, not a copy. It may be null;
	 * toStringData wraps it, but the Hibernate converter iterates it directly.
	 */
	private Collection<? extends SearchCriterion> operands;

	/**
	 * Getter for the type of Logical operator that is applied on the
	 * {@link SearchCriterion} instances of this {@code LogicalRestriction}
	 * instance.
	 *
	 * @return The type of Logical operator that is applied on the
	 * {@link SearchCriterion} instances of this
	 * {@code LogicalRestriction} instance.
	 */
	public LogicalOperator getOperator() {
		return operator;
	}

	/**
	 * Setter for the type of Logical operator to be applied on the
	 * {@link SearchCriterion} instances of this {@code LogicalRestriction}
	 * instance.
	 *
	 * @param operator
	 *            The type of Logical operator to be applied on the
	 *            {@link SearchCriterion} instances of this
	 *            {@code LogicalRestriction} instance.
	 */
	public void setOperator(LogicalOperator operator) {
		this.operator = operator;
	}

	/**
	 * Getter for the operands of this {@code LogicalRestriction} instance.
	 *
	 * @return The operands of this {@code LogicalRestriction} instance.
	 */
	public Collection<? extends SearchCriterion> getOperands() {
		return operands;
	}

	/**
	 * Setter for the operands of this {@code LogicalRestriction} instance.
	 *
	 * @param operands
	 *            The operands of this {@code LogicalRestriction} instance.
	 */
	public void setOperands(Collection<? extends SearchCriterion> operands) {
		this.operands = operands;
	}

	/**
	 * Constructs a new {@code LogicalRestriction} instance using the supplied
	 * operator and operands.
	 *
	 * @param operator
	 *            The logical operation to apply on the operands.
	 * @param operands
	 *            The operands of the logical operation.
	 */
	public LogicalRestriction(LogicalOperator operator, Collection<? extends SearchCriterion> operands) {
		setOperator(operator);
		setOperands(operands);
	}

	/**
	 * Each operand is listed under an indexed key in iteration order. For example, three operands
	 * give operand0, operand1 and operand2 next to operator.
	 */
	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> data = super.toStringData();
		data.put("operator", getOperator());
		int i = 0;
		for (SearchCriterion operand : SimpleJava.wrapNotNull(getOperands()))
			data.put("operand" + (i++), operand);
		return data;
	}

}
