/*
 * Static factory for the detached-criteria paged lists, keeping one process-wide default session
 * provider. A null provider passed in is replaced by the default at creation time, so setting a
 * new default later does not change lists already created.
 */
package ir.galnemex.commons.paged_list.hibernate;

/**
 * Creates the Hibernate paged lists and keeps the session provider they fall back on when none is
 * given.
 */
public class HibernatePagedListFactory {

	/**
	 * Null until setSessionProvider is called.
	 */
	private static HibernateSessionProvider sessionProvider;

	public static HibernateSessionProvider getSessionProvider() {
		return sessionProvider;
	}

	public static void setSessionProvider(HibernateSessionProvider sessionProvider) {
		HibernatePagedListFactory.sessionProvider = sessionProvider;
	}

	public static <E> HibernateDetachedCriteriaPagedList<E> createDCrit_forClass(Class<E> entityClass,
			HibernateSessionProvider sessionProvider) {
		// Same as the three-argument form with no root alias.
		return createDCrit_forClass(entityClass, null, sessionProvider);
	}

	public static <E> HibernateDetachedCriteriaPagedList<E> createDCrit_forClass(Class<E> entityClass, String alias,
			HibernateSessionProvider sessionProvider) {
		return new HibernateDetachedCriteriaPagedList<E>(entityClass, alias,
				sessionProvider != null ? sessionProvider : getSessionProvider());
	}

}
