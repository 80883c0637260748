package ir.galnemex.commons.persistence.base;

import ir.galnemex.commons.model.EntityByExtuidFinder;
import ir.galnemex.commons.model.EntityByExtuidFinderOrCreator;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.paged_list.hibernate.HibernateDetachedCriteriaPagedList;
import ir.galnemex.commons.paged_list.hibernate.HibernatePagedListFactory;
import ir.galnemex.commons.persistence.hibernate.search.AliasSystem;
import ir.galnemex.commons.persistence.hibernate.search.SearchConverter;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.hibernate4.SessionFactoryUtils;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base DAO for entity type E with id type I. All operations use the current session of the
 * injected session manager, and transactions are tracked per thread as a stack.
 */
public abstract class BaseAbstractEntityDAO<E, I extends Serializable> implements EntityByExtuidFinder<E>, EntityByExtuidFinderOrCreator<E>, ApplicationContextAware {
	
	private static final transient Logger logger = Logger.getLogger(BaseAbstractEntityDAO.class);
	
	/**
	 * The keywords carry surrounding spaces, so they can be concatenated directly; for example
	 * SELECT + "e" + FROM + "Foo e" gives "select e from Foo e".
	 */
	protected static final String SELECT = "select ", DISTINCT = " distinct ", FROM = " from ", AS = " as ", WHERE = " where ", JOIN = " join ", WITH = " with ", LEFT_JOIN = " left join ",
			RIGHT_JOIN = " right join ", NOT = " not ", AND = " and ", OR = " or ", LIKE = " like ", IS_NULL = " is null ", IS_NOT_NULL = " is not null ", IN = " in ", NOT_IN = " not in ",
			BETWEEN = " between ", IS_EMPTY = " is empty ", IS_NOT_EMPTY = " is not empty ", MEMBER_OF = " member of ", NOT_MEMBER_OF = " not member of ", EXISTS = " exists ", NOT_EXISTS = " not exists ", ORDER_BY = " order by ", ASC = " asc ", DESC = " desc ", GROUP_BY = " group by ",
			HAVING = " having ";
	
	private ApplicationContext applicationContext = null;
	
	@Autowired
	private PlatformTransactionManager transactionManager;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	protected Session getSession() {
		return getHibernateSessionManger().getCurrentSession();
	}
	
	public void closeCurrentSession() {
		getHibernateSessionManger().closeCurrentSession();
	}
	
	protected DefaultTransactionDefinition getWritingTransactionDefinition() {
		final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// NESTED runs inside an existing transaction as a savepoint, so rolling back undoes only
		// this part; with no outer transaction it starts a new one. This depends on the
		// transaction manager supporting savepoints.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
		def.setReadOnly(false);
		return def;
	}
	
	protected DefaultTransactionDefinition getReadingTransactionDefinition() {
		final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// Propagation stays at the DefaultTransactionDefinition default, REQUIRED, so a read joins
		// any transaction already running.
		def.setReadOnly(true);
		return def;
	}
	
	/**
	 * Both definitions are built once, while the instance is being constructed, by calling
	 * overridable methods. An override therefore runs before the subclass's own fields are set and
	 * must not read them. Later changes to what those methods return are never picked up.
	 */
	private TransactionDefinition writingTransactionDefinition = getWritingTransactionDefinition();
	private TransactionDefinition readingTransactionDefinition = getReadingTransactionDefinition();
	
	/**
	 * An instance of this class only gets created when a transaction is in progress.
	 */
	protected final class TransactionInfo {
		
		private final TransactionDefinition transactionDefinition;
		private TransactionStatus transactionStatus;
		private TransactionInfo oldTransactionInfo;
		
		public TransactionInfo(final TransactionDefinition transactionAttribute) {
			this.transactionDefinition = transactionAttribute;
		}
		
		public TransactionDefinition getTransactionAttribute() {
			return transactionDefinition;
		}
		
		public void newTransactionStatus(TransactionStatus status) {
			transactionStatus = status;
		}
		
		public TransactionStatus getTransactionStatus() {
			return transactionStatus;
		}
		
		public boolean hasTransaction() {
			return transactionStatus != null;
		}
		
		/**
		 * Remembering the previous binding turns the thread-local into a stack. Each begin pushes
		 * and each commit or rollback pops back to the info that was current before.
		 */
		private void bindToThread() {
			final ThreadLocal<TransactionInfo> txHolder = transactionInfoHolder;
			oldTransactionInfo = txHolder.get();
			txHolder.set(this);
		}
		
		private void restoreThreadLocalStatus() {
			transactionInfoHolder.set(oldTransactionInfo);
		}
		
		@Override
		public String toString() {
			return transactionDefinition.toString();
		}
	}
	
	/** Holds the transaction info of the current thread for this DAO */
	private final ThreadLocal<TransactionInfo> transactionInfoHolder = new ThreadLocal<TransactionInfo>();
	@Autowired
	private HibernateSessionManager hibernateSessionManager;
	
	/**
	 * The holder is per DAO instance and per thread. A transaction started through one DAO is
	 * invisible to commitCurrentTransaction or rollbackCurrentTransaction on another DAO.
	 */
	private TransactionInfo getCurrentTransactionInfo() {
		return transactionInfoHolder.get();
	}
	
	protected TransactionStatus getCurrentTransactionStatus() {
		final TransactionInfo txInfo = getCurrentTransactionInfo();
		return (txInfo == null ? null : txInfo.getTransactionStatus());
	}
	
	/**
	 * The status is obtained before anything is bound, so if getTransaction throws, the
	 * thread-local stays as it was.
	 */
	private void beginTransaction(TransactionDefinition transactionDefinition) {
		final TransactionStatus status = transactionManager.getTransaction(transactionDefinition);
		final TransactionInfo txInfo = new TransactionInfo(transactionDefinition);
		txInfo.newTransactionStatus(status);
		txInfo.bindToThread();
	}
	
	/**
	 * The thread-local binding is restored in the finally block whether rollback succeeds or
	 * throws. A successful rollback does not rethrow ex; the caller must do so. If rollback itself
	 * fails, that failure replaces ex, and ex survives only in the log and, for
	 * TransactionSystemException, as its application exception.
	 */
	protected void rollback(final TransactionInfo txInfo, final Throwable ex) {
		if (txInfo != null) {
			try {
				if (txInfo.hasTransaction()) {
					transactionManager.rollback(txInfo.getTransactionStatus());
				}
			} catch (TransactionSystemException ex2) {
				logger.error("Application exception overridden by rollback exception", ex);
				ex2.initApplicationException(ex);
				throw ex2;
			} catch (RuntimeException ex2) {
				logger.error("Application exception overridden by rollback exception", ex);
				throw ex2;
			} catch (Error err) {
				logger.error("Application exception overridden by rollback error", ex);
				throw err;
			} finally {
				txInfo.restoreThreadLocalStatus();
			}
		}
	}
	
	/**
	 * The binding is popped before the commit, so the enclosing transaction info is current again
	 * even if commit throws. Only the innermost transaction bound by this DAO on this thread is
	 * found, so nested start/finish calls must be paired in reverse (LIFO) order. With nothing
	 * bound, this does nothing.
	 */
	public void commitCurrentTransaction() {
		final TransactionInfo txInfo = getCurrentTransactionInfo();
		if (txInfo != null) {
			txInfo.restoreThreadLocalStatus();
			if (txInfo.hasTransaction()) {
				transactionManager.commit(txInfo.getTransactionStatus());
			}
		}
	}
	
	/**
	 * With no transaction bound by this DAO on this thread, this does nothing.
	 */
	public void rollbackCurrentTransaction(Throwable ex) {
		rollback(getCurrentTransactionInfo(), ex);
	}
	
	public void startReadTransaction() {
		beginTransaction(readingTransactionDefinition);
	}
	
	public void finishReadTransaction() {
		commitCurrentTransaction();
	}
	
	public void startWriteTransaction() {
		beginTransaction(writingTransactionDefinition);
	}
	
	public void finishWriteTransaction() {
		commitCurrentTransaction();
	}
	
	/**
	 * If the rollback throws, the session is not closed.
	 */
	public void rollbackAndCloseCurrentSession(Throwable th) {
		rollbackCurrentTransaction(th);
		closeCurrentSession();
	}
	
	protected Criteria createCriteria(final Session s, final Class<?> clazz) {
		return s.createCriteria(clazz);
	}
	
	public Criteria createCriteria(final Class<?> clazz) {
		return createCriteria(getSession(), clazz);
	}
	
	protected Criteria createCriteria(final Session s) {
		return createCriteria(s, getReferenceClass());
	}
	
	public Criteria createCriteria() {
		return createCriteria(getSession());
	}
	
	protected DetachedCriteria createDetachedCriteria() {
		return DetachedCriteria.forClass(getReferenceClass());
	}
	
	/**
	 * Gets the class associated with this class.
	 * 
	 * @return a {@link Class<? extends Object>} object.
	 */
	protected abstract Class<E> getReferenceClass(); // in fact, the E
	
	/** Returns the result of {@code getReferenceClass().getName()}. */
	protected String getRefClassName() {
		return getReferenceClass().getName();
	}
	
	/**
	 * Casts <code>obj</code> to arbitrary type <code>&lt;T&gt;</code>.
	 * 
	 * @param <T>
	 *            the generic target type to cast to
	 * @param obj
	 *            an untyped object to cast
	 * @return a casted object
	 */
	protected static <T> T checkedCast(final Object obj) {
		// Because of erasure, nothing is checked here. A wrong type shows up as a
		// ClassCastException where the caller uses the result.
		return (T) obj;
	}
	
	/** Cast <code>obj</code> to a list of arbitrary type elements. */
	protected static <T> List<T> castList(final List<?> l) {
		return checkedCast(l);
	}
	
	/**
	 * Gets the unique result of <code>crit</code> and casts it to <code>&lt;T&gt;</code>.
	 * 
	 * 
	 * @param crit
	 *            a non-null Hibernate {@link Criteria} to query with
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return unique result of <code>crit</code>, converted to <code>&lt;T&gt;</code> through Generics
	 * @see Session#createCriteria(Class)
	 * @see Criteria#uniqueResult()
	 */
	protected static <T> T getUniqueResult(final Criteria crit) {
		return checkedCast(crit.uniqueResult());
	}
	
	/**
	 * Gets the unique result of <code>query</code> and casts it to <code>&lt;T&gt;</code>.
	 * 
	 * 
	 * @param query
	 *            a non-null Hibernate {@link Query} to query with
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return unique result of <code>query</code>, converted to <code>&lt;T&gt;</code> through Generics
	 * @see Session#createQuery(String)
	 * @see Query#uniqueResult()
	 */
	protected static <T> T getUniqueResult(final Query query) {
		return checkedCast(query.uniqueResult());
	}
	
	/**
	 * Runs <code>select</code> statement and and casts it to {@link java.util.List}&lt;T&gt;.
	 * 
	 * 
	 * @param crit
	 *            a non-null Hibernate {@link Criteria} to query with
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a non-null list of <code>&lt;T&gt;</code> resulting from <code>select</code> statement
	 * @see Session#createCriteria(Class)
	 * @see Criteria#list()
	 */
	protected static <T> List<T> getList(final Criteria crit) {
		return castList(crit.list());
	}
	
	/**
	 * Runs <code>select</code> statement and and casts it to {@link java.util.List}&lt;T&gt;.
	 * 
	 * 
	 * @param query
	 *            a non-null Hibernate {@link Query} to query with
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a non-null list of <code>&lt;T&gt;</code> resulting from <code>select</code> statement
	 * @see Session#createQuery(String)
	 * @see Query#list()
	 */
	protected static <T> List<T> getList(final Query query) {
		return castList(query.list());
	}
	
	/**
	 * Casts <code>obj</code> to a {@link #getReferenceClass()} (i.e.,
	 * returns an object of the same reference class as the current DAO);
	 */
	protected E castEntity(final Object obj) {
		// Class.cast checks at runtime and lets null through.
		return getReferenceClass().cast(obj);
	}
	
	/** Casts <code>id</code> to type &lt;I&gt; (i.e., the ID type of entities affected by this DAO). */
	protected I castId(final Object id) {
		return checkedCast(id);
	}
	
	/**
	 * Deprecated: better use {@link #castEntity(Object)}
	 * <p>
	 * Casts <code>obj</code> to a {@link #getReferenceClass()} (i.e.,
	 * returns an object of the same reference class as the current DAO);
	 * 
	 */
	@Deprecated
	public E cast(final Object obj) {
		return castEntity(obj);
	}
	
	/**
	 * Prints stuff about errors in a DB operation.
	 * 
	 * @param e
	 */
	public void print(Throwable e) {
		// Only the direct cause is checked for a BatchUpdateException. Its chained next exceptions
		// are each logged, because the batch exception alone often hides the per-statement errors.
		logger.error("", e);
		Throwable cause = e.getCause();
		if (cause instanceof BatchUpdateException) {
			BatchUpdateException bue = (BatchUpdateException) cause;
			logger.error("", bue);
			for (SQLException nextException = bue.getNextException(); nextException != null; nextException = nextException.getNextException()) {
				logger.error("next exception:", nextException);
			}
		}
	}
	
	protected abstract I getId(E obj);
	
	/**
	 * Checks whether <code>obj</code> is not associated with any data in the data store (but an instance of {@link #getReferenceClass()} is in most cases).
	 * 
	 * @param obj
	 * @return true iff the given object is not associated with data in the data store
	 */
	public boolean isTransient(final E obj) {
		// A null object counts as transient. Only the id is examined, so an entity whose id is set
		// before saving already counts as persisted.
		return (obj == null || getId(obj) == null);
	}
	
	/**
	 * Checks whether the row corresponding to <code>obj</code> is persisted in the data store.
	 * 
	 * 
	 * @param obj
	 * @return true iff <code>obj</code> is not {@link #isTransient(obj) transient(obj)}
	 */
	public boolean isPersisted(final E obj) {
		return !isTransient(obj);
	}
	
	/**
	 * Checks whether <code>obj</code> is associated with the current Hibernate session.
	 * 
	 * 
	 * @param obj
	 * @return true iff the given object is attached to the current Hibernate session
	 */
	public boolean isAttached(final E obj) {
		return getSession().contains(obj);
	}
	
	/**
	 * Checks whether <code>obj</code> is a detached instance (an object is associated with persistent data, but not currently with a {@link Session}).
	 * 
	 * 
	 * @param obj
	 * @return true iff the given object is Hibernate detached
	 */
	public boolean isDetached(final E obj) {
		// True only when the object has an id but is not in the current session. A null object is
		// transient, not detached.
		return !(isTransient(obj) || isAttached(obj));
	}
	
	/**
	 * Re-gets an object whose state is unknown for Hibernate (i.e., it is a transient instance but associated with
	 * data).
	 * 
	 * 
	 * @param obj
	 * @return if (<code>obj</code> is a detached instance) the result of {@link #get(Serializable)}; otherwise,
	 *         <code>obj</code>
	 */
	public E reget(final E obj) {
		if (obj == null)
			return null;
		final I id = getId(obj);
		// For an object with an id, this returns the session's instance for that id, which may be
		// a different object. Unsaved changes on obj are not carried over, unlike merge. The
		// result is null if the row no longer exists.
		return id == null ? obj : get(id);
	}
	
	/**
	 * Converts a transient instance to an attachment to this DAO's current session (if necessary).
	 * 
	 * 
	 * @param obj
	 * @return if (<code>obj</code> is a detached instance) {@link #reget(Object)}<code>(obj)</code>; otherwise,
	 *         <code>obj</code>
	 */
	public E getAttached(final E obj) {
		return isDetached(obj) ? reget(obj) : obj;
	}
	
	/**
	 * Gets the entity associated with <code>refClass</code> and <code>key</code> from <code>s</code> and casts it to <code>&lt;T&gt;</code>.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * 
	 * @param refClass
	 *            a non-null {@link Class} to retrieve
	 * @param key
	 *            a non-null ID to retrieve
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a persistent instance, if any, with the given identifier
	 * @see Session#get(Class, Serializable)
	 */
	protected <T> T get(final Class<T> refClass, final I key, final Session s) {
		// Session.get returns null when no row has this id.
		return checkedCast(s.get(refClass, key));
	}
	
	/**
	 * Gets the entity associated with <code>refClass</code> and <code>key</code> from {@link #getSession()} and casts it to <code>&lt;T&gt;</code>.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * 
	 * @param refClass
	 *            a non-null {@link Class} to retrieve
	 * @param key
	 *            a non-null ID to retrieve
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a persistent instance, if any, with the given identifier
	 * @see Session#get(Class, Serializable)
	 */
	protected <T> T get(final Class<T> refClass, final I key) {
		return get(refClass, key, getSession());
	}
	
	/**
	 * Gets the entity associated with {@link #getReferenceClass()} and <code>key</code> from <code>s</code> and casts it to {@link #getReferenceClass()}.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * (opposed to {@link #load(Serializable, Session)})
	 * 
	 * 
	 * @param key
	 *            a non-null ID to retreive
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @return a persistent instance, if any, with the given identifier
	 * @see Session#get(Class, Serializable)
	 */
	protected E get(final I key, final Session s) {
		return get(getReferenceClass(), key, s);
	}
	
	/**
	 * Gets the entity associated with {@link #getReferenceClass()} and <code>key</code> from {@link #getSession()} and casts it to {@link #getReferenceClass()}.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * (opposed to {@link #load(Serializable)})
	 * 
	 * @param key
	 *            a non-null ID to retreive
	 * @return a persistent instance, if any, with the given identifier
	 * @see Session#get(Class, Serializable)
	 */
	public E get(final I key) {
		return get(getReferenceClass(), key);
	}
	
	/**
	 * Gets a <strong>proxy of</strong> entity associated with <code>refClass</code> and <code>key</code> from <code>s</code> and casts it to <code>&lt;T&gt;</code>.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * 
	 * @param refClass
	 *            a non-null {@link Class} to retrieve
	 * @param key
	 *            a non-null ID to retreive
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a persistent instance of type <code>&lt;T&gt;</code> that could be un-initialized proxy for the row with the given identifier
	 * @see Session#load(Class, Serializable)
	 * 
	 */
	protected <T> T load(final Class<T> refClass, final I key, final Session s) {
		// Session.load may return a proxy without querying the database; a missing row surfaces as
		// an exception only when the proxy is first initialized.
		return checkedCast(s.load(refClass, key));
	}
	
	/**
	 * Gets a <strong>proxy of</strong> entity associated with <code>refClass</code> and <code>key</code> from {@link #getSession()} and casts it to <code>&lt;T&gt;</code>.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * 
	 * @param refClass
	 *            a non-null {@link Class} to retrieve
	 * @param key
	 *            a non-null ID to retreive
	 * @param <T>
	 *            the type to be used as the returned type
	 * @return a persistent instance of type <code>&lt;T&gt;</code> that could be un-initialized proxy for the row with the given identifier
	 * @see Session#load(Class, Serializable)
	 */
	protected <T> T load(final Class<T> refClass, final I key) {
		return load(refClass, key, getSession());
	}
	
	/**
	 * Gets a <strong>proxy of</strong> entity associated with {@link #getReferenceClass()} and <code>key</code> from <code>s</code> and casts it to {@link #getReferenceClass()}.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * (opposed to {@link #get(Serializable, Session)})
	 * 
	 * @param key
	 *            a non-null ID to retreive
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @return a persistent instance of {@link #getReferenceClass()} that could be un-initialized proxy for the row with the given identifier
	 * @see Session#load(Class, Serializable)
	 */
	protected E load(final I key, final Session s) {
		return load(getReferenceClass(), key, s);
	}
	
	/**
	 * Gets a <strong>proxy of</strong> entity associated with {@link #getReferenceClass()} and <code>key</code> from {@link #getSession()} and casts it to {@link #getReferenceClass()}.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * (opposed to {@link #get(Serializable)})
	 * 
	 * 
	 * @param Key
	 *            a non-null ID to retreive
	 * @return a persistent instance of {@link #getReferenceClass()} that could be un-initialized proxy for the row with the given identifier
	 * @see Session#load(Class, Serializable)
	 */
	public E load(final I Key) {
		return load(getReferenceClass(), Key);
	}
	
	/**
	 * Gets an <strong>Initialized proxy of</strong> entity associated with {@link #getReferenceClass()} and <code>key</code> from <code>s</code> and casts it to {@link #getReferenceClass()}.
	 * Note that all entities are supposed to be annotated with {@link Entity}.
	 * If the proxy is not initialized, it will be initialized through {@link Hibernate#initialize(Object)}
	 * 
	 * @param key
	 *            a non-null ID to retreive
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @return an initialized persistent instance of {@link #getReferenceClass()} for the row with the given identifier
	 * @see Session#load(Class, Serializable)
	 */
	protected E loadInitialize(final I key, final Session s) {
		// load alone may return an uninitialized proxy. Initializing here hits the database now,
		// so a missing row fails inside this method rather than at first property access.
		final E obj = load(key, s);
		if (!Hibernate.isInitialized(obj)) {
			Hibernate.initialize(obj);
		}
		return obj;
	}
	
	/**
	 * Gets all entities that are associated with {@link #getReferenceClass()},
	 * casts it to {@link java.util.List}&lt;{@link #getReferenceClass()}>,
	 * from <code>s</code>
	 * and sorts it according to {@link #getDefaultOrder()}
	 * 
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @return a non-null list of {@link #getReferenceClass()}, containing every record in the corresponding table
	 * @see Session#createCriteria(Class)
	 */
	protected List<E> findAll(final Session s) {
		return findAll(s, getDefaultOrder());
	}
	
	/**
	 * Gets all entities that are associated with {@link #getReferenceClass()},
	 * casts it to {@link java.util.List}&lt;{@link #getReferenceClass()}>,
	 * from {@link #getSession()}
	 * and sorts it according to {@link #getDefaultOrder()}
	 * 
	 * 
	 * @return a non-null list of {@link #getReferenceClass()}, containing every record in the corresponding table
	 * @see Session#createCriteria(Class)
	 */
	public List<E> findAll() {
		return findAll(getSession());
	}
	
	/**
	 * Gets all entities that are associated with {@link #getReferenceClass()},
	 * casts it to {@link java.util.List}&lt;{@link #getReferenceClass()}>,
	 * from <code>s</code>
	 * and sorts it according to <code>defaultOrder</code>.
	 * 
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @param defaultOrder
	 * @return a non-null list of {@link #getReferenceClass()}, containing every record in the corresponding table
	 * @see Session#createCriteria(Class)
	 */
	protected List<E> findAll(final Session s, final Order defaultOrder) {
		// With a null order, no ordering is added and the row order is unspecified.
		final Criteria crit = createCriteria(s);
		if (null != defaultOrder)
			crit.addOrder(defaultOrder);
		return getList(crit);
	}
	
	/**
	 * Gets all entities that are associated with {@link #getReferenceClass()},
	 * casts it to {@link java.util.List}&lt;{@link #getReferenceClass()}>,
	 * from {@link #getSession()}
	 * and sorts it according to <code>defaultOrder</code>.
	 * 
	 * @param defaultOrder
	 * @return a non-null list of {@link #getReferenceClass()}, containing every record in the corresponding table
	 * @see Session#createCriteria(Class)
	 */
	public List<E> findAll(final Order defaultOrder) {
		return findAll(getSession(), defaultOrder);
	}
	
	/**
	 * Get all entities that are associated with {@link #getReferenceClass()},
	 * casts it to {@link java.util.List}&lt;{@link #getReferenceClass()}>,
	 * from {@link #getSession()}
	 * and sorts it according to <code>order</code>
	 * And prepare to hit the database only to retrieve <code>size</code> objects beginning at the <code>starting</code>th row.
	 * 
	 * @param starting
	 *            index of the first row to retrieve (like OFFSET in MySQL)
	 * @param size
	 *            number of rows to retrieve (like LIMIT in MySQL)
	 * @param order
	 *            The order to be applied to the returned results. If it is null, the value of {@link #getDefaultOrder()} will be used.
	 *            In case of even {@link #getDefaultOrder()} returning null, no order will be imposed.
	 * @return a {@link List} of {@link #getReferenceClass()}, obtained from /i.e., prepared to hit the database to
	 *         retrieve/, the corresponding table
	 * @see Session#createCriteria(Class)
	 */
	public List<E> findAll(final long starting, final int size, final Order order) {
		final Criteria crit = createCriteria();
		// A null order falls back to getDefaultOrder(); if that is also null, rows come back in
		// whatever order the database returns.
		final Order ord = (order == null ? getDefaultOrder() : order);
		if (ord != null) crit.addOrder(ord);
		// starting is narrowed to int, so values above Integer.MAX_VALUE wrap; for example
		// 2147483648 becomes -2147483648.
		crit.setFirstResult((int) starting);
		crit.setMaxResults(size);
		return getList(crit);
	}
	
	public List<E> findAll(final long starting, final int size) {
		return findAll(starting, size, null);
	}
	
	protected Criteria findFiltered(final String propName, final Object filter) {
		return findFiltered(propName, filter, getDefaultOrder());
	}
	
	protected Criteria findFiltered(final Session s, final String propName, final Object filter, final Order order) {
		final Criteria crit = createCriteria(s);
		crit.add(Restrictions.eq(propName, filter));
		if (null != order)
			crit.addOrder(order);
		return crit;
	}
	
	/**
	 * Creates a {@link Criteria} for {@link #getReferenceClass()} with the <code>propName</code> = <code>filter</code> constraint,
	 * sorted by <code>order</code> if it is not null.
	 * 
	 * @param propName
	 *            property name
	 * @param filter
	 *            property value
	 * @param order
	 *            the order to apply, or null for none
	 * @return a {@link Criteria} for the corresponding table (i.e., prepared to hit the database to retrieve the
	 *         records of interest)
	 * @see Session#createCriteria(Class)
	 */
	protected Criteria findFiltered(final String propName, final Object filter, final Order order) {
		return findFiltered(getSession(), propName, filter, order);
	}
	
	protected Query getNamedQuery(final String name, final Session s) {
		return s.getNamedQuery(name);
	}
	
	/**
	 * Gets the {@link Query Query} whose name is specified in <code>name</code>.
	 * 
	 * @param name
	 *            a query name
	 * @return the {@link Query} with specified name
	 * @see Session#getNamedQuery(String)
	 */
	protected Query getNamedQuery(final String name) {
		return getNamedQuery(name, getSession());
	}
	
	protected Query getNamedQuery(final String name, final Object param, final Session s) {
		final Query q = s.getNamedQuery(name);
		// Positional parameters in a Hibernate Query are zero-based, so 0 binds the first '?'.
		q.setParameter(0, param);
		return q;
	}
	
	protected Query getNamedQuery(final String name, final Object param) {
		return getNamedQuery(name, param, getSession());
	}
	
	protected Query getNamedQuery(final String name, final Object[] params, final Session s) {
		final Query q = s.getNamedQuery(name);
		fillParams(q, params);
		return q;
	}
	
	protected Query getNamedQuery(final String name, final Object[] params) {
		return getNamedQuery(name, params, getSession());
	}
	
	/**
	 * Each key is a parameter name without the leading colon. A null map leaves the query
	 * unchanged.
	 */
	protected Query fillParams(final Query q, final Map<String, ?> params) {
		if (null != params)
			for (final Map.Entry<String, ?> entry : params.entrySet()) {
				q.setParameter(entry.getKey(), entry.getValue());
			}
		return q;
	}
	
	protected Query getNamedQuery(final String name, final Map<String, ?> params, final Session s) {
		return fillParams(s.getNamedQuery(name), params);
	}
	
	protected Query getNamedQuery(final String name, final Map<String, ?> params) {
		return getNamedQuery(name, params, getSession());
	}
	
	protected Query getQuery(final String queryStr, final Session s) {
		return s.createQuery(queryStr);
	}
	
	protected Query getQuery(final String queryStr) {
		return getQuery(queryStr, getSession());
	}
	
	protected Query getQuery(final String queryStr, final Object param, final Session s) {
		final Query q = getQuery(queryStr, s);
		q.setParameter(0, param);
		return q;
	}
	
	protected Query getQuery(final String queryStr, final Object param) {
		return getQuery(queryStr, param, getSession());
	}
	
	/**
	 * Element i binds positional parameter i, starting at 0. A null array leaves the query
	 * unchanged.
	 */
	protected Query fillParams(final Query q, final Object[] params) {
		if (null != params)
			for (int i = 0; i < params.length; i++) {
				q.setParameter(i, params[i]);
			}
		return q;
	}
	
	protected Query getQuery(final String queryStr, final Object[] params, final Session s) {
		return fillParams(getQuery(queryStr, s), params);
	}
	
	protected Query getQuery(final String queryStr, final Object[] params) {
		return getQuery(queryStr, params, getSession());
	}
	
	protected Query getQuery(final String queryStr, final Map<String, ?> params, final Session s) {
		return fillParams(getQuery(queryStr, s), params);
	}
	
	protected Query getQuery(final String queryStr, final Map<String, ?> params) {
		return getQuery(queryStr, params, getSession());
	}
	
	/**
	 * Specifies the default {@link Order order} to be assumed for objects of type {@link #getReferenceClass()}.
	 * The returned {@link Order order} is used in determining order of results
	 * from methods like {@link #findAll()} and {@link #findFiltered(String, Object)};
	 * this way, the order of retrieved objects can be more predictable.
	 *
	 * @return the default {@link Order order} to be assumed for objects of type {@link #getReferenceClass()}
	 */
	protected Order getDefaultOrder() {
		// Null means no ordering is imposed by findAll and findFiltered unless a subclass
		// overrides this.
		return null;
	}
	
	/**
	 * Saves an object
	 * 
	 * @param obj
	 *            the object to save
	 * @param s
	 *            an open Hibernate {@link Session}
	 * @return the generated identifier
	 * @see Session#save(Object)
	 */
	protected I save(final E obj, final Session s) {
		return castId(s.save(obj));
	}
	
	/**
	 * Saves an object
	 * 
	 * @param obj
	 *            the object to save
	 * @return the generated identifier
	 */
	public I save(final E obj) {
		return save(obj, getSession());
	}
	
	/**
	 * Saves a list of objects
	 * 
	 * @param objs
	 * @see Session#save(Object)
	 */
	public void saveList(List<? extends E> objs) {
		// Each object is saved in the current session; no flush happens here. A null list throws
		// NullPointerException.
		for (final E object : objs) {
			save(object);
		}
	}
	
	protected void saveOrUpdate(final E obj, final Session s) {
		s.saveOrUpdate(obj);
	}
	
	public void saveOrUpdate(final E obj) {
		saveOrUpdate(obj, getSession());
	}
	
	public void saveOrUpdateList(List<? extends E> objs) {
		for (final E object : objs) {
			saveOrUpdate(object);
		}
	}
	
	protected void update(final E obj, final Session s) {
		s.update(obj);
	}
	
	public void update(final E obj) {
		update(obj, getSession());
	}
	
	/**
	 * Deletes entities satisfying the given query (executed over <code>s</code>).
	 * 
	 * @param query
	 *            a non-null Hibernate {@link Query}, used to get elements to delete
	 * @return # of deleted objects
	 * @see Session#delete(Object)
	 * @see Session#createQuery(String)
	 * @see Query#list()
	 */
	protected int delete(final Query query, final Session s) {
		// All matches are loaded into memory and deleted one at a time in the same session, so
		// per-entity cascades run. The count is the number of rows loaded, not a count reported by
		// the database.
		final List<E> list = getList(query);
		for (final E object : list) {
			delete(object, s);
		}
		return list.size();
	}
	
	/**
	 * Deletes entities satisfying the given query from the current table.
	 * 
	 * @param query
	 *            a non-null Hibernate {@link Query}, used to get elements to delete
	 * @return # of deleted objects
	 * @see Session#delete(Object)
	 * @see Session#createQuery(String)
	 * @see Query#list()
	 */
	protected int delete(final Query query) {
		return delete(query, getSession());
	}
	
	protected void delete(final E obj, final Session s) {
		s.delete(obj);
	}
	
	public void delete(final E obj) {
		delete(obj, getSession());
	}
	
	public void deleteById(final I id) throws HibernateException {
		delete(load(getReferenceClass(), id));
	}
	
	protected void deleteById(final I id, final Session s) throws HibernateException {
		delete(load(getReferenceClass(), id, s), s);
	}
	
	protected void refresh(final E obj, final Session s) {
		s.refresh(obj);
	}
	
	/**
	 * Refresh the state of the given instance from the underlying database.
	 * 
	 * @param obj
	 */
	public void refresh(final E obj) {
		refresh(obj, getSession());
	}
	
	protected void evict(final E obj, final Session s) {
		s.evict(obj);
	}
	
	public void evict(final E obj) {
		evict(obj, getSession());
	}
	
	protected void persist(final E obj, final Session s) {
		s.persist(obj);
	}
	
	public void persist(final E obj) {
		persist(obj, getSession());
	}
	
	/**
	 * Shorthand for {@link Session#merge(Object)}.
	 * Merges changes to {@code obj} and returns an attached instance.
	 * @param s Hibernate {@link Session}
	 * @param obj object to be merged
	 * @return the new attached instance
	 */
	protected E merge(final E obj, final Session s) {
		// The returned instance is the attached one; obj itself stays detached.
		return castEntity(s.merge(obj));
	}
	
	/**
	 * Shorthand for {@link #merge(Object, Session)}.
	 * @param obj
	 * @return
	 */
	public E merge(final E obj) {
		return merge(obj, getSession());
	}
	
	/**
	 * Applies a <code>count(*)</code> query on <code>criteria</code>,
	 * retrieves the result of type {@link Number},
	 * converts it to {@code long}
	 * and retruns it.
	 * 
	 * @param criteria  a non-null Hibernate {@link Criteria}
	 * @return number of records represented by <code>criteria</code> (e.g., in a DB table)
	 * @see Criteria#setProjection(org.hibernate.criterion.Projection)
	 * @see Projections#rowCount()
	 */
	protected static long getRowCount(final Criteria criteria) {
		// setProjection changes the passed criteria itself, so after this call it yields counts
		// rather than entities. The result is read as a Number and converted to long instead of
		// being cast to Long directly.
		return ((Number) getUniqueResult(criteria.setProjection(Projections.rowCount()))).longValue();
	}
	
	/**
	 * Get the number of all entities that are associated with the current table.
	 * 
	 * @return number of all entities that are associated with the current table
	 * @see Session#createCriteria(Class)
	 * @see Criteria
	 */
	public long countAll() {
		return getRowCount(createCriteria());
	}
	
	protected E getByUniqueProp(final String propName, final Object propValue) {
		// uniqueResult returns null for no match and throws Hibernate's NonUniqueResultException
		// when more than one row matches.
		return getUniqueResult(createCriteria().add(Restrictions.eq(propName, propValue)));
	}
	
	protected E instantiate() {
		try {
			// This needs an accessible no-argument constructor. Reflection's checked exceptions
			// are wrapped in an unchecked RuntimeException.
			return getReferenceClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void initialize(E obj) {
		// Do nothing
		// This is meant to be overridden if necessary
	}
	
	public E createNew() {
		E obj = instantiate();
		// The returned object is not saved; initialize(obj) is the subclass hook for defaults.
		initialize(obj);
		return obj;
	}
	
	protected HibernateSessionManager getHibernateSessionManger() {
		return hibernateSessionManager;
	}
	
	@PostConstruct
	protected synchronized void initializeHibernatePagedListFactory() {
		if (HibernatePagedListFactory.getSessionProvider() == null)
			try {
				HibernatePagedListFactory.setSessionProvider(getHibernateSessionManger());
			} catch (Throwable e) {
				logger.error("Could not set the sessionProvider for HibernatePagedListFactory", e);
				throw e;
			}
	}
	
	protected SessionFactory getSessionFactory() {
		return getHibernateSessionManger().getSessionFactory();
	}
	
	/**
	 * This uses the singleton session manager, not the manager injected into this DAO.
	 */
	public static Session getSession_static() {
		return SingletonHibernateSessionManager.getInstance().getCurrentSession();
	}
	
	/**
	 * After this, no session for the singleton's factory stays bound to the current thread, and
	 * the previously bound session is closed.
	 */
	public static void closeCurrentThreadSessions() {
		SessionFactory sessionFactory = SingletonHibernateSessionManager.getInstance().getSessionFactory();
		if (TransactionSynchronizationManager.hasResource(sessionFactory)) {
			SessionHolder sessionHolder = (SessionHolder) TransactionSynchronizationManager.unbindResource(sessionFactory);
			if (sessionHolder != null) SessionFactoryUtils.closeSession(sessionHolder.getSession());
		}
	}
	
	/** Well, in fact not so much probably (it's just GETing the session) */
	public static void touchSession() {
		// Called only for its side effect of obtaining the current session.
		getSession_static();
	}
	
	protected HibernateDetachedCriteriaPagedList<E> createDetachedCriteriaPagedList() {
		return HibernatePagedListFactory.createDCrit_forClass(getReferenceClass(), getHibernateSessionManger());
	}
	
	protected HibernateDetachedCriteriaPagedList<E> createDetachedCriteriaPagedList(String alias) {
		return HibernatePagedListFactory.createDCrit_forClass(getReferenceClass(), alias, getHibernateSessionManger());
	}
	
	public PagedList<E> findAll_paged() {
		return createDetachedCriteriaPagedList();
	}
	
	/**
	 * These hooks are read by field initializers during construction, so overrides must return
	 * constants and must not depend on subclass state.
	 */
	protected String getEntityPropertyNameForExtuid__() {
		return "extuid";
	}
	
	protected String getEntitySetterNameForExtuid__() {
		return "setExtuid";
	}
	
	/** Holds the value of {@link #getEntityPropertyNameForExtuid__()}. */
	private final String entityPropertyNameForExtuid__ = getEntityPropertyNameForExtuid__();
	/** Holds the value of {@link #getEntitySetterNameForExtuid__()}. */
	private final String entitySetterNameForExtuid__ = getEntitySetterNameForExtuid__();
	
	@Override
	public E getByExtuid(String extuid) {
		// A null extuid returns null without running a query.
		if (extuid == null) return null;
		return getByUniqueProp(entityPropertyNameForExtuid__, extuid);
	}
	
	@Override
	public E getExistingByExtuid(String extuid) throws EntityObjectNotFoundException {
		final E obj = getByExtuid(extuid);
		if (obj == null) throw new EntityObjectNotFoundException(extuid, getReferenceClass());
		return obj;
	}
	
	protected void setExtuid(E obj, String extuid) {
		final Class<?> cl = obj.getClass();
		Method method;
		try {
			// getMethod finds public methods only, including inherited ones, and looks them up on
			// the runtime class of obj, which may be a subclass of the reference class. The error
			// messages still name the reference class.
			method = cl.getMethod(entitySetterNameForExtuid__, String.class);
			method.invoke(obj, extuid);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException("Could not access method '" + entitySetterNameForExtuid__ + "(String)' of class " + getRefClassName(), e);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Could not successfully invoke method '" + entitySetterNameForExtuid__ + "(String)' of class " + getRefClassName(), e);
		}
	}
	
	@Override
	public E getOrCreateByExtuid(String extuid, boolean creationAllowed) {
		E e = getByExtuid(extuid);
		// The new entity is neither saved nor attached; the caller must persist it. With a null
		// extuid and creationAllowed true, a new entity is created and its extuid is set to null.
		if (e == null && creationAllowed) {
			e = createNew();
			setExtuid(e, extuid);
		}
		return e;
	}
	
	private @Autowired UidGenerator uidGenerator;
	
	protected UidGenerator getUidGenerator() {
		return uidGenerator;
	}
	
	/**
	 * Generates a new UID for the corresponding class
	 * (as specified by {@link #getReferenceClass()}).
	 * The UID can mean anything (i.e., it should be set up properly if not for something),
	 * but usually, it does not!
	 * Its main goal is its being unique!
	 * 
	 * @return a new (i.e., unique) UID
	 */
	public String generateUid() {
		return getUidGenerator().generateUid();
	}
	
	/**
	 * This is a hook that can be overridden by the inheritors, to be able to make sense
	 * if a custom search criteria is present (i.e., an instance of {@link SimpleCustomRestriction})
	 * In fact, the inheritor can configure the search criteria without it being converted to Hibernate {@link Criterion}
	 * 
	 * @param restriction
	 * @param criteria
	 * @param aliasSystem
	 * @throws InvalidSearchQueryException
	 */
	protected void applyCustomSearchCriterion(SimpleCustomRestriction restriction, List<Criterion> criteria, AliasSystem aliasSystem) throws InvalidSearchQueryException {
		// By default any SimpleCustomRestriction fails the whole search; subclasses that accept
		// custom restrictions must override this.
		logger.error("Unhandled SimpleCustomRestriction");
		throw new IllegalStateException("Unhandled SimpleCustomRestriction");
	}
	
	private void applySearchCriterion(SearchCriterion criterion, List<Criterion> criteria, AliasSystem aliasSystem) throws InvalidSearchQueryException {
		// Custom restrictions go to the subclass hook; every other criterion is converted by
		// SearchConverter and added to the list.
		if (criterion instanceof SimpleCustomRestriction) applyCustomSearchCriterion((SimpleCustomRestriction) criterion, criteria, aliasSystem);
		else {
			criteria.add(SearchConverter.convert(criterion, aliasSystem));
		}
	}
	
	/**
	 * Converts the given {@link SearchQuery} (criteria and order entries) into a paged list of matching entities.
	 */
	public PagedList<E> search(final SearchQuery searchQuery) throws InvalidSearchQueryException {
		// Aliases are collected while both criteria and order entries are converted, and are
		// applied to the criteria before any criterion or order is added, so every alias path they
		// refer to already exists. Both loops must therefore finish before applyTo. A null query,
		// or null criteria or order lists, yields all entities unfiltered and in no order.
		final AliasSystem aliasSystem = new AliasSystem();
		final List<Criterion> criteria = new ArrayList<>();
		if (searchQuery != null && searchQuery.getCriteria() != null) for (SearchCriterion criterion : searchQuery.getCriteria()) {
			applySearchCriterion(criterion, criteria, aliasSystem);
		}
		final List<OrderEntry> orderEntries = new ArrayList<>();
		if (searchQuery != null && searchQuery.getOrderEntries() != null) for (OrderEntry orderEntry : searchQuery.getOrderEntries()) {
			orderEntries.add(SearchConverter.convert(orderEntry, aliasSystem));
		}
		// The list is built with this DAO's session manager and starts with no restrictions or
		// orders of its own.
		final HibernateDetachedCriteriaPagedList<E> crit = HibernatePagedListFactory.createDCrit_forClass(getReferenceClass(), getHibernateSessionManger());
		aliasSystem.applyTo(crit);
		for (Criterion criterion : criteria) {
			crit.add(criterion);
		}
		for (OrderEntry orderEntry : orderEntries) {
			crit.addOrder_last(orderEntry);
		}
		return crit;
	}
	
}
