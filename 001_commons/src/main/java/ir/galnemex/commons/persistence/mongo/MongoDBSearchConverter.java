/*
 * Translates the search model's criteria and sort entries into Mongo query documents. convert
 * picks a translation by criterion type. Simple restrictions map to a field-operator document such
 * as {field: {$gte: value}}, and text matches map to a quoted, case-insensitive regex. Comparisons
 * between two fields become a $where JavaScript expression, and AND/OR groups become $and/$or
 * arrays. Group operands go back through the supplied applier, which calls convert again, so
 * nesting recurses and custom restrictions are handled at any depth.
 */
package ir.galnemex.commons.persistence.mongo;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.FieldInCollectionRestriction;
import ir.galnemex.commons.model.search.criterion.FieldRangeRestriction;
import ir.galnemex.commons.model.search.criterion.InterFieldsRestriction;
import ir.galnemex.commons.model.search.criterion.LogicalOperator;
import ir.galnemex.commons.model.search.criterion.LogicalRestriction;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;
import ir.galnemex.commons.model.search.criterion.StringRestriction;
import ir.galnemex.commons.util.SimpleJava;

import java.util.List;
import java.util.regex.Pattern;

public class MongoDBSearchConverter {

    /**
     * Builds the sort document in entry order. Ascending maps to 1 and every other direction maps
     * to -1. For example, [name ASC, date DESC] gives {name: 1, date: -1}.
     */
    protected static BasicDBObject convertOrderEntries(List<OrderEntry> entries) {
        BasicDBObject orderEntries = new BasicDBObject();
        for (OrderEntry orderEntry : SimpleJava.wrapNotNull(entries))
            orderEntries.put(orderEntry.getOrderKey(),
                    OrderDirection.ASCENDING == orderEntry.getOrderDirection() ? 1 : -1);
        return orderEntries;
    }

    protected static String convertComparisonOperator(RestrictionOperator operator) {
        switch (operator) {
            case EQ:
                return MongoQueryOperators.COMPARISON_EQ;
            case NE:
                // Same value as MongoQueryOperators.COMPARISON_NE.
                return "$ne";
            case LE:
                return MongoQueryOperators.COMPARISON_LTE;
            case LT:
                return MongoQueryOperators.COMPARISON_LT;
            case GE:
                return MongoQueryOperators.COMPARISON_GTE;
            case GT:
                return MongoQueryOperators.COMPARISON_GT;
            default:
                throw new IllegalArgumentException("Unknown operator: " + operator);
        }
    }

    /**
     * Example: field age, operator GE and value 18 give {age: {$gte: 18}}.
     */
    public static BasicDBObject convertSingleFieldValueRestriction(SingleFieldValueRestriction<?> criterion) {
        RestrictionOperator operator = criterion.getOperator();
        String field = criterion.getField();
        return new BasicDBObject(field, new BasicDBObject(convertComparisonOperator(operator), criterion.getValue()));
    }

    public static BasicDBObject convertFieldInCollectionRestriction(FieldInCollectionRestriction<?> criterion) {
        BasicDBList list = new BasicDBList();
        // Copies the values into a BSON array. An empty collection gives $in with an empty array,
        // which matches no document.
        list.addAll(criterion.getCollection());
        return new BasicDBObject(criterion.getField(), new BasicDBObject(MongoQueryOperators.COMPARISON_IN, list));
    }

    /**
     * The range is half-open: the low value is inclusive and the high value exclusive. For
     * example, low 10 and high 20 give {f: {$gte: 10, $lt: 20}}, which accepts 10 but not 20.
     */
    public static BasicDBObject convertFieldRangeRestriction(FieldRangeRestriction<?> criterion) {
        BasicDBObject conds = new BasicDBObject();
        conds.put(MongoQueryOperators.COMPARISON_GTE, criterion.getValue_Low());
        conds.put(MongoQueryOperators.COMPARISON_LT, criterion.getValue_High());
        return new BasicDBObject(criterion.getField(), conds);
    }

    public static BasicDBObject convertStringRestriction(StringRestriction criterion) {
        BasicDBObject conds = new BasicDBObject();
        // Pattern.quote makes the whole value literal, so regex characters lose their meaning and
        // the value matches as a substring anywhere. With the i option, "a.b" matches "XA.BY" but
        // not "axb".
        conds.put(MongoQueryOperators.EVALUATION_REGEX, Pattern.quote(criterion.getValue()));
        conds.put("$options", "i"); // case insensitive
        return new BasicDBObject(criterion.getField(), conds);
    }

    /**
     * JavaScript comparison operators used in the $where expression built by
     * convertInterFieldsRestriction.
     */
    private static String convertToJSOperator(RestrictionOperator operator) {
        switch (operator) {
            case EQ:
                return "==";
            case NE:
                return "!=";
            case LE:
                return "<=";
            case LT:
                return "<";
            case GE:
                return ">=";
            case GT:
                return ">";
            default:
                throw new IllegalArgumentException("Unknown operator: " + operator);
        }
    }

    /**
     * Turns a dotted path into bracket access on this, so field text always stays inside
     * JavaScript string literals. For example, "a.b" becomes this["a"]["b"].
     */
    private static String convertToJSFieldAccess(String field) {
        StringBuilder sb = new StringBuilder("this");
        // A limit of -1 keeps empty segments, so "a..b" gives this["a"][""]["b"] and trailing
        // empties are kept as well.
        for (String part : field.split("\\.", -1)) {
            sb.append("[\"");
            for (char c : part.toCharArray()) {
                // Quotes and backslashes are escaped so that a segment cannot close the string
                // literal early.
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append("\"]");
        }
        return sb.toString();
    }

    /**
     * Both fields must be truthy before they are compared, so documents where either is missing,
     * null, 0, false or "" are excluded. For example, a and b with LT give (this["a"]) &&
     * (this["b"]) && ((this["a"]) < (this["b"])).
     */
    public static BasicDBObject convertInterFieldsRestriction(InterFieldsRestriction criterion) {
        String f1 = "(" + convertToJSFieldAccess(criterion.getField1()) + ")";
        String f2 = "(" + convertToJSFieldAccess(criterion.getField2()) + ")";
        return new BasicDBObject(MongoQueryOperators.EVALUATION_WHERE, f1 + " && " + f2 + " && (" + f1 + " "
                + convertToJSOperator(criterion.getOperator()) + " " + f2 + ")");
    }

    /**
     * Each operand is applied into a fresh list, so custom restrictions get the subclass handling
     * and nested groups recurse. The list then becomes the $and or $or array. An applier may add
     * nothing for a custom operand, so the array can be shorter than the operand list.
     */
    public static BasicDBObject convertLogicalRestriction(LogicalRestriction logicalRestriction,
            MongoSearchCriterionOnCriteriaApplier mongoSearchCriterionOnCriteriaApplier)
            throws InvalidSearchQueryException {
        LogicalOperator op = logicalRestriction.getOperator();
        BasicDBList list = new BasicDBList();
        for (SearchCriterion searchCriterion : logicalRestriction.getOperands())
            mongoSearchCriterionOnCriteriaApplier.apply(searchCriterion, list);
        switch (op) {
            case AND:
                return new BasicDBObject(MongoQueryOperators.LOGICAL_AND, list);
            case OR:
                return new BasicDBObject(MongoQueryOperators.LOGICAL_OR, list);
            default:
                throw new IllegalStateException("Unknown LogicalRestriction operator: " + op);
        }
    }

    /**
     * The type checks run in order, so a class that matches several takes the first branch. A null
     * criterion, or a type not listed here such as a SimpleCustomRestriction reaching this method
     * directly, throws InvalidSearchQueryException.
     */
    public static BasicDBObject convert(SearchCriterion criterion,
            MongoSearchCriterionOnCriteriaApplier criteriaApplier) throws InvalidSearchQueryException {
        if (criterion instanceof SingleFieldValueRestriction) {
            return convertSingleFieldValueRestriction((SingleFieldValueRestriction<?>) criterion);
        } else if (criterion instanceof FieldInCollectionRestriction) {
            return convertFieldInCollectionRestriction((FieldInCollectionRestriction<?>) criterion);
        } else if (criterion instanceof FieldRangeRestriction) {
            return convertFieldRangeRestriction((FieldRangeRestriction<?>) criterion);
        } else if (criterion instanceof StringRestriction) {
            return convertStringRestriction((StringRestriction) criterion);
        } else if (criterion instanceof InterFieldsRestriction) {
            return convertInterFieldsRestriction((InterFieldsRestriction) criterion);
        } else if (criterion instanceof LogicalRestriction) {
            return convertLogicalRestriction((LogicalRestriction) criterion, criteriaApplier);
        } else
            throw new InvalidSearchQueryException("Bad criterion: " + criterion);
    }
}
