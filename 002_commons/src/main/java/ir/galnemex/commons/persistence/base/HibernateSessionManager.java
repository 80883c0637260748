/*
 * Supplies Hibernate sessions tied to the current thread through Spring's
 * TransactionSynchronizationManager. getCurrentSession reuses a session already bound for the
 * factory, or opens one in manual flush mode and binds it. Later calls on the same thread then get
 * that session until closeCurrentSession unbinds and closes it. provideSession returns the same
 * result as getCurrentSession.
 */
package ir.galnemex.commons.persistence.base;

import ir.galnemex.commons.paged_list.hibernate.HibernateSessionProvider;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HibernateSessionManager implements HibernateSessionProvider {

	private static final long serialVersionUID = 1L;

	private static final transient Logger logger = Logger.getLogger(HibernateSessionManager.class);

	private SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public HibernateSessionManager(SessionFactory sessionFactory) {
		super();
		setSessionFactory(sessionFactory);
	}

	/**
	 * In manual flush mode, changes reach the database only on an explicit flush; Hibernate
	 * failures are rethrown as Spring's DataAccessResourceFailureException.
	 */
	public static Session openSession(SessionFactory sessionFactory) {
		try {
			Session session = sessionFactory.openSession();

			session.setFlushMode(FlushMode.MANUAL);
			return session;

		} catch (HibernateException ex) {
			throw new DataAccessResourceFailureException("Could not open Hibernate Session", ex);
		}
	}

	@Override
	public Session createNewSeparateSession() {
		return getSessionFactory().openSession();
	}

	@Override
	public Session getCurrentSession() {
		SessionFactory sf = getSessionFactory();
		if (TransactionSynchronizationManager.hasResource(sf)) {
			return sf.getCurrentSession();
		}

		logger.debug("openning a new session");
		Session session = openSession(sf);
		SessionHolder sessionHolder = new SessionHolder(session);
		TransactionSynchronizationManager.bindResource(sf, sessionHolder);
		logger.debug("opened a new session");
		return session;
	}

	@Override
	public void closeSession(Session session) {
		SessionFactoryUtils.closeSession(session);
	}

	/**
	 * If no session is bound, getCurrentSession first opens and binds one, which is then unbound
	 * and closed right away.
	 */
	@Override
	public void closeCurrentSession() {
		Session session = getCurrentSession();
		TransactionSynchronizationManager.unbindResourceIfPossible(getSessionFactory());
		SessionFactoryUtils.closeSession(session);
	}

	@Override
	public Session provideSession() {
		return getCurrentSession();
	}

}
