/*
 * Adds nothing; inherits every static conversion method under a deprecated name.
 */
package ir.galnemex.commons.persistence.hibernate.search;

@Deprecated
public class SearchConverter extends HibernateSearchCriterion2CriteriaConverter {
}
