/*
 * Translates search criteria and order entries from the commons model into Hibernate Criterion and
 * order objects. Each converter first passes the field path through AliasSystem.getElement, which
 * registers an alias for every intermediate association part as a side effect and returns the
 * aliased final property, and then builds the matching Restrictions call. The public
 * convert(SearchCriterion, ...) dispatches by runtime type to the protected overloads. If one
 * AliasSystem is shared across all criteria and orders of a query, repeated paths reuse the same
 * alias.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.FieldInCollectionRestriction;
import ir.galnemex.commons.model.search.criterion.FieldRangeRestriction;
import ir.galnemex.commons.model.search.criterion.InterFieldsRestriction;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;
import ir.galnemex.commons.model.search.criterion.StringRestriction;

import java.util.Collection;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

/**
 * Tools for converting SearchCriterion and OrderEntry objects to Criterion and aliased OrderEntry objects.
 *
 */
public class SearchConverter {

    /**
     * Logger for this class
     */
    private static final transient Logger logger = Logger
            .getLogger(SearchConverter.class);

    /**
     * Private constructor, because only the static methods are used.
     */
    private SearchConverter() {
        super();
    }

    /**
     * Rewrites the order key through the alias system. For example, 'customer.address.city'
     * registers the aliases customer and address and becomes 'address.city', while a plain 'name'
     * stays 'name'. The direction is carried over through isAscending.
     */
    public static OrderEntry convert(OrderEntry orderEntry, AliasSystem aliasSystem) {
        return new SimpleOrderEntry(aliasSystem.getElement(orderEntry.getOrderKey()),
                orderEntry.getOrderDirection().isAscending() ? OrderDirection.ASCENDING : OrderDirection.DESCENDING);
    }

    protected static Criterion convert(
            SingleFieldValueRestriction<?> simpleRestriction, AliasSystem aliasSystem) {
        RestrictionOperator op = simpleRestriction.getOperator();
        Object val = simpleRestriction.getValue();
        String prop = aliasSystem.getElement(simpleRestriction.getField());
        if (logger.isDebugEnabled())
            logger.debug("prop: " + prop);
        // Maps each of the six comparison operators to the Restrictions method that compares the
        // property with a constant; any other value reaches the default and throws.
        switch (op) {
            case EQ:
                return Restrictions.eq(prop, val);
            case NE:
                return Restrictions.ne(prop, val);
            case GE:
                return Restrictions.ge(prop, val);
            case GT:
                return Restrictions.gt(prop, val);
            case LE:
                return Restrictions.le(prop, val);
            case LT:
                return Restrictions.lt(prop, val);
            default:
                throw new IllegalStateException("Unknown SingleFieldValueRestriction operator: " + op);
        }
    }

    protected static Criterion convert(
            StringRestriction stringRestriction, AliasSystem aliasSystem) {
        String val = stringRestriction.getValue();
        String prop = aliasSystem.getElement(stringRestriction.getField());
        if (logger.isDebugEnabled())
            logger.debug("prop: " + prop);
        // Case-insensitive substring match: MatchMode.ANYWHERE wraps the value as %val%, so 'ber'
        // matches both 'Number' and 'BERRY'.
        return Restrictions.ilike(prop, val, MatchMode.ANYWHERE);
    }

    protected static Criterion convert(
            FieldRangeRestriction<?> rangeRestriction, AliasSystem aliasSystem) {
        Object value_Low = rangeRestriction.getValue_Low();
        Object value_High = rangeRestriction.getValue_High();
        String prop = aliasSystem.getElement(rangeRestriction.getField());
        if (logger.isDebugEnabled())
            logger.debug("prop: " + prop);
        // SQL BETWEEN includes both bounds, so a low of 10 and a high of 20 accept 10 and 20
        // themselves.
        return Restrictions.between(prop, value_Low, value_High);
    }

    protected static Criterion convert(
            InterFieldsRestriction interFieldsRestriction, AliasSystem aliasSystem) {
        RestrictionOperator op = interFieldsRestriction.getOperator();
        String prop1 = aliasSystem.getElement(interFieldsRestriction.getField1());
        // Both fields go through the alias system, so either may be a dotted path, and the
        // operators below compare the two properties with each other rather than with a value.
        String prop2 = aliasSystem.getElement(interFieldsRestriction.getField2());
        if (logger.isDebugEnabled())
            logger.debug("prop1: " + prop1 + ", prop2: " + prop2);
        switch (op) {
            case EQ:
                return Restrictions.eqProperty(prop1, prop2);
            case NE:
                return Restrictions.neProperty(prop1, prop2);
            case GE:
                return Restrictions.geProperty(prop1, prop2);
            case GT:
                return Restrictions.gtProperty(prop1, prop2);
            case LE:
                return Restrictions.leProperty(prop1, prop2);
            case LT:
                return Restrictions.ltProperty(prop1, prop2);
            default:
                throw new IllegalStateException("Unknown InterFieldsRestriction operator: " + op);
        }
    }

    protected static Criterion convert(
            FieldInCollectionRestriction<?> restriction, AliasSystem aliasSystem) {
        Collection<?> collection = restriction.getCollection();
        String prop = aliasSystem.getElement(restriction.getField());
        if (logger.isDebugEnabled())
            logger.debug("prop: " + prop);
        // Matches rows whose property equals any element of the collection.
        return Restrictions.in(prop, collection);
    }

    public static Criterion convert(
            SearchCriterion criterion, AliasSystem aliasSystem) {
        if (logger.isDebugEnabled())
            logger.debug("criterion: " + criterion);
        // The checks run in this order and the first matching type wins; a null criterion fails
        // every instanceof and reaches the exception at the end.
        if (criterion instanceof SingleFieldValueRestriction) {
            logger.debug("instanceof SingleFieldValueRestriction");
            return convert((SingleFieldValueRestriction<?>) criterion, aliasSystem);
        }
        if (criterion instanceof StringRestriction) {
            logger.debug("instanceof StringRestriction");
            return convert((StringRestriction) criterion, aliasSystem);
        }
        if (criterion instanceof FieldRangeRestriction) {
            logger.debug("instanceof FieldRangeRestriction");
            return convert((FieldRangeRestriction<?>) criterion, aliasSystem);
        }
        if (criterion instanceof InterFieldsRestriction) {
            logger.debug("instanceof InterFieldsRestriction");
            return convert((InterFieldsRestriction) criterion, aliasSystem);
        }
        if (criterion instanceof FieldInCollectionRestriction) {
            logger.debug("instanceof FieldInCollectionRestriction");
            return convert((FieldInCollectionRestriction<?>) criterion, aliasSystem);
        }
        // Any criterion type without a converter above ends here.
        throw new NotImplementedException("Unknown criterion type.");
    }
}
