/*
 * Names Mongo query operator keys as string constants, grouped by kind, for building query
 * documents.
 */
package ir.galnemex.commons.persistence.mongo;

public interface MongoQueryOperators {
    /**
     * Comparison operators. $in and $nin take an array of values.
     */
    public static final String COMPARISON_EQ = "$eq";
    public static final String COMPARISON_GT = "$gt";
    public static final String COMPARISON_GTE = "$gte";
    public static final String COMPARISON_LT = "$lt";
    public static final String COMPARISON_LTE = "$lte";
    public static final String COMPARISON_NE = "$ne";
    public static final String COMPARISON_IN = "$in";
    public static final String COMPARISON_NIN = "$nin";

    /**
     * Logical operators. $and, $or and $nor take an array of conditions.
     */
    public static final String LOGICAL_OR = "$or";
    public static final String LOGICAL_AND = "$and";
    public static final String LOGICAL_NOT = "$not";
    public static final String LOGICAL_NOR = "$nor";

    /**
     * Element operators, which test whether a field exists and what BSON type it has.
     */
    public static final String ELEMENT_EXISTS = "$exists";
    public static final String ELEMENT_TYPE = "$type";

    /**
     * Evaluation operators. $where takes a JavaScript expression, as used for comparisons between
     * two fields.
     */
    public static final String EVALUATION_MOD = "$mod";
    public static final String EVALUATION_REGEX = "$regex";
    public static final String EVALUATION_TEXT = "$text";
    public static final String EVALUATION_WHERE = "$where";
}
