/*
 * Names MongoDB query operator keys as string constants, grouped as comparison, logical, element
 * and evaluation operators, so implementing classes can build filter documents without literal
 * strings. Interface fields are implicitly public, static and final.
 */
package ir.galnemex.commons.persistence.mongo.base;

public interface MongoQueryOperators {

	static final String COMPARISON_EQ="$eq";
	static final String COMPARISON_GT="$gt";
	static final String COMPARISON_GTE="$gte";
	static final String COMPARISON_LT="$lt";
	static final String COMPARISON_LTE="$lte";
	static final String COMPARISON_NE="$ne";
	static final String COMPARISON_IN="$in";
	static final String COMPARISON_NIN="$nin";


	static final String LOGICAL_OR="$or";
	static final String LOGICAL_AND="$and";
	static final String LOGICAL_NOT="$not";
	static final String LOGICAL_NOR="$nor";


	static final String ELEMENT_EXISTS="$exists";
	static final String ELEMENT_TYPE="$type";

	static final String EVALUATION_MOD="$mod";
	static final String EVALUATION_REGEX="$regex";
	static final String EVALUATION_TEXT="$text";
	static final String EVALUATION_WHERE="$where";
}
