/*
 * Six comparison operators; the trailing comments give each one's symbol.
 */
package ir.galnemex.commons.model.search.criterion;

public enum RestrictionOperator {

	EQ, // ==
	NE, // !=
	LE, // <=
	LT, // <
	GE, // >=
	GT; // >

}
