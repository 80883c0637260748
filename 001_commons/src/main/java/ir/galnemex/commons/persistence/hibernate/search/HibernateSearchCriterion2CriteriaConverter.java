/*
 * Translates search-model criteria into Hibernate Criteria API restrictions, and order entries
 * into orders keyed by resolved property paths. The public convert for SearchCriterion picks one
 * overload per restriction kind by instanceof checks, and each overload resolves field names
 * through the AliasSystem before building a Restrictions call. Logical restrictions convert their
 * operands through the supplied applier rather than calling back here directly, so an applier can
 * intercept nested operands. All methods are static and no state is kept beyond the logger.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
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
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class HibernateSearchCriterion2CriteriaConverter {

	private static final transient Logger logger = Logger.getLogger(HibernateSearchCriterion2CriteriaConverter.class);

	/**
	 * Protected so subclasses such as SearchConverter can extend the class; no instance is needed
	 * because every method is static.
	 */
	protected HibernateSearchCriterion2CriteriaConverter() {
	}

	/**
	 * Keeps the direction but swaps the order key for the element the alias system maps it to; any
	 * direction that is not ascending becomes DESCENDING.
	 */
	public static OrderEntry convert(OrderEntry orderEntry, AliasSystem aliasSystem) {
		return new SimpleOrderEntry(aliasSystem.getElement(orderEntry.getOrderKey()), (orderEntry.getOrderDirection().isAscending() ? OrderDirection.ASCENDING
				: OrderDirection.DESCENDING));
	}

	protected static Criterion convert(SingleFieldValueRestriction<?> simpleRestriction, AliasSystem aliasSystem) {
		RestrictionOperator op = simpleRestriction.getOperator();
		Object val = simpleRestriction.getValue();
		String prop = aliasSystem.getElement(simpleRestriction.getField());
		if (logger.isDebugEnabled())
			logger.debug("prop: " + prop);
		// Each comparison operator maps onto the matching Restrictions factory with the value as
		// given; other operators end in IllegalStateException, and a null operator makes the
		// switch throw NullPointerException.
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

	protected static Criterion convert(StringRestriction stringRestriction, AliasSystem aliasSystem) {
		String val = stringRestriction.getValue();
		String prop = aliasSystem.getElement(stringRestriction.getField());
		if (logger.isDebugEnabled())
			logger.debug("prop: " + prop);
		// Case-insensitive substring match: MatchMode.ANYWHERE puts a wildcard on both sides, so a
		// value of "ab" matches "xABy".
		return Restrictions.ilike(prop, val, MatchMode.ANYWHERE);
	}

	protected static Criterion convert(FieldRangeRestriction<?> rangeRestriction, AliasSystem aliasSystem) {
		Object value_Low = rangeRestriction.getValue_Low();
		Object value_High = rangeRestriction.getValue_High();
		String prop = aliasSystem.getElement(rangeRestriction.getField());
		if (logger.isDebugEnabled())
			logger.debug("prop: " + prop);
		// Between is inclusive at both ends, so a low of 10 and a high of 20 match 10 and 20
		// themselves.
		return Restrictions.between(prop, value_Low, value_High);
	}

	protected static Criterion convert(InterFieldsRestriction interFieldsRestriction, AliasSystem aliasSystem) {
		RestrictionOperator op = interFieldsRestriction.getOperator();
		String prop1 = aliasSystem.getElement(interFieldsRestriction.getField1());
		String prop2 = aliasSystem.getElement(interFieldsRestriction.getField2());
		if (logger.isDebugEnabled())
			logger.debug("prop1: " + prop1 + ", prop2: " + prop2);
		// Compares two mapped properties against each other rather than a property with a value;
		// both field names pass through the alias system first.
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

	protected static Criterion convert(FieldInCollectionRestriction<?> restriction, AliasSystem aliasSystem) {
		Collection<?> collection = restriction.getCollection();
		String prop = aliasSystem.getElement(restriction.getField());
		if (logger.isDebugEnabled())
			logger.debug("prop: " + prop);
		// Builds an IN restriction over the collection's elements, passing the collection to
		// Hibernate unchanged.
		return Restrictions.in(prop, collection);
	}

	protected static Criterion convert(LogicalRestriction logicalRestriction, AliasSystem aliasSystem,
			HibernateSearchCriterionOnCriteriaApplier hibernateSearchCriterionOnCriteriaApplier) throws InvalidSearchQueryException {
		LogicalOperator op = logicalRestriction.getOperator();
		List<Criterion> criteria = new ArrayList<Criterion>();
		// The applier may add zero, one or several criteria per operand, so the predicate count
		// need not match the operand count; a null operand collection throws NullPointerException
		// here.
		for (SearchCriterion searchCriterion : logicalRestriction.getOperands())
			hibernateSearchCriterionOnCriteriaApplier.apply(searchCriterion, criteria, aliasSystem);
		Criterion[] predicates = CollectionsUtil.toArray(criteria, Criterion.class);
		// For operands A and B under AND the result is Restrictions.and(a, b); nested logical
		// operands reach this method again through the applier.
		switch (op) {
		case AND:
			return Restrictions.and(predicates);
		case OR:
			return Restrictions.or(predicates);
		default:
			throw new IllegalStateException("Unknown LogicalRestriction operator: " + op);
		}
	}

	/**
	 * Types are checked in a fixed order and the first match wins, so an object matching more than
	 * one of these types is converted by the earliest branch.
	 */
	public static Criterion convert(SearchCriterion criterion, AliasSystem aliasSystem, HibernateSearchCriterionOnCriteriaApplier hibernateSearchCriterionOnCriteriaApplier)
			throws InvalidSearchQueryException {
		if (logger.isDebugEnabled())
			logger.debug("criterion: " + criterion);
		// BASIC SIMPLE RESTRICTIONS
		if (criterion instanceof SingleFieldValueRestriction<?>) {
			logger.debug("instanceof SingleFieldValueRestriction");
			return convert((SingleFieldValueRestriction<?>) criterion, aliasSystem);
		}
		if (criterion instanceof StringRestriction) {
			logger.debug("instanceof StringRestriction");
			return convert((StringRestriction) criterion, aliasSystem);
		}
		if (criterion instanceof FieldRangeRestriction<?>) {
			logger.debug("instanceof FieldRangeRestriction");
			return convert((FieldRangeRestriction<?>) criterion, aliasSystem);
		}
		// COMPOSITE RESTRICTIONS
		if (criterion instanceof InterFieldsRestriction) {
			logger.debug("instanceof InterFieldsRestriction");
			return convert((InterFieldsRestriction) criterion, aliasSystem);
		}
		if (criterion instanceof FieldInCollectionRestriction<?>) {
			logger.debug("instanceof FieldInCollectionRestriction");
			return convert((FieldInCollectionRestriction<?>) criterion, aliasSystem);
		}
		// LOGICAL RESTRICTION
		if (criterion instanceof LogicalRestriction) {
			logger.debug("instanceof LogicalRestriction");
			return convert((LogicalRestriction) criterion, aliasSystem, hibernateSearchCriterionOnCriteriaApplier);
		}
		// Criteria of any other type, and null, end here.
		throw new NotImplementedException("Unknown criterion type.");
	}

}
