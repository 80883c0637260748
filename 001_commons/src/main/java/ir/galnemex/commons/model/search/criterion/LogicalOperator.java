package ir.galnemex.commons.model.search.criterion;

/**
 * {@code LogicalOperator} instances can be used when applying logical operations
 * ({@code AND, OR}) on logical formulas. To find more information about
 * the accepted protocol for each of these logical operators, please read the
 * documentation alongside each of them.
 */
public enum LogicalOperator {
	/**
	 * Logical {@code AND} of two or more logical formulas.
	 */
	AND,
	/**
	 * Logical {@code OR} of two or more logical formulas.
	 */
	OR
}
