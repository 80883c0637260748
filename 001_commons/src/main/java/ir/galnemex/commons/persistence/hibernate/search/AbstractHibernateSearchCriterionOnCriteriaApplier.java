/*
 * Routes each search criterion either to a subclass hook or to the shared converter, and appends
 * the resulting Hibernate Criterion objects to a list the caller owns. Because the converter calls
 * back into this applier for every operand of a logical restriction, custom restrictions nested
 * inside AND or OR groups also reach the hook.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;

import java.util.List;

import org.hibernate.criterion.Criterion;

public abstract class AbstractHibernateSearchCriterionOnCriteriaApplier implements HibernateSearchCriterionOnCriteriaApplier {

	@Override
	public void apply(SearchCriterion criterion, List<Criterion> criteria, AliasSystem aliasSystem) throws InvalidSearchQueryException {
		// Checked before delegating so custom restrictions never reach the converter; the hook
		// gets the list itself and may add any number of criteria.
		if (criterion instanceof SimpleCustomRestriction)
			applySimpleCustomRestriction((SimpleCustomRestriction) criterion, criteria, aliasSystem);
		else
			criteria.add(HibernateSearchCriterion2CriteriaConverter.convert(criterion, aliasSystem, this));
	}

	/**
	 * Override this to add custom Hibernate {@link Criterion}s for
	 * ({@link SimpleCustomRestriction}).
	 *
	 * @param criterion
	 * @param criteria
	 * @param aliasSystem
	 * @throws InvalidSearchQueryException
	 */
	protected abstract void applySimpleCustomRestriction(SimpleCustomRestriction criterion, List<Criterion> criteria, AliasSystem aliasSystem)
			throws InvalidSearchQueryException;

}
