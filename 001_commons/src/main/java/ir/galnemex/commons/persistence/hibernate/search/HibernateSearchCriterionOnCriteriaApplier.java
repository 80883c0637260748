/*
 * Strategy for turning one search criterion into Hibernate criteria appended to a shared list; the
 * converter calls it for each logical-restriction operand.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;

import java.util.List;

import org.hibernate.criterion.Criterion;

public interface HibernateSearchCriterionOnCriteriaApplier {

	void apply(SearchCriterion criterion, List<Criterion> criteria, AliasSystem aliasSystem) throws InvalidSearchQueryException;

}
