package ir.galnemex.commons.paged_list.hibernate;

import java.io.Serializable;

import org.hibernate.Session;

/**
 * Gives the Hibernate paged lists the sessions they run their criteria on.
 */
public interface HibernateSessionProvider extends Serializable {

	public Session createNewSeparateSession();

	public Session getCurrentSession();

	public void closeSession(Session session);

	public void closeCurrentSession();

	/**
	 * The session a paged list runs its queries on; the provider keeps it open.
	 */
	public Session provideSession();

}
