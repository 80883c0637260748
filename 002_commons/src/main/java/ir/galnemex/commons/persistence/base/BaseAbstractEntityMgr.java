/*
 * Provides a generic service layer for one entity type E keyed by I, with persistence calls
 * forwarded to the DAO the subclass returns from getDAO. Add and update paths first run the
 * overridable validation hooks and then save. The EntityModifier variants also create the entity,
 * or look it up by its extuid, and apply the modifier before validating. Read paths are marked
 * read-only transactional. The Spring application context is captured through the
 * ApplicationContextAware callback.
 */
package ir.galnemex.commons.persistence.base;

import ir.galnemex.commons.model.BasicEntityMgr;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityModifier;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.InvalidEntityModificationException;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.spring.tx.ReadTransactional;
import ir.galnemex.commons.spring.tx.WriteTransactional;
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseAbstractEntityMgr<E, I extends Serializable> implements BasicEntityMgr<E>, ApplicationContextAware {

	/**
	 * Called by every persistence operation, so a subclass must be able to return a ready DAO as
	 * soon as any method runs; the manager keeps no DAO reference of its own.
	 */
	protected abstract BaseAbstractEntityDAO<E, I> getDAO();

	/**
	 * Stays null until Spring calls setApplicationContext, so subclasses must not read it from
	 * their constructor.
	 */
	private ApplicationContext applicationContext = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	protected ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Manual transaction control forwarded to the DAO, kept alongside the annotation-driven
	 * transactions on the methods below.
	 */
	@Deprecated
	protected void startReadTransaction() {
		getDAO().startReadTransaction();
	}

	@Deprecated
	protected void finishReadTransaction() {
		getDAO().finishReadTransaction();
	}

	@Deprecated
	protected void startWriteTransaction() {
		getDAO().startWriteTransaction();
	}

	@Deprecated
	protected void finishWriteTransaction() {
		getDAO().finishWriteTransaction();
	}

	/**
	 * Logs the failure through the DAO, then asks it to roll back and close the current session,
	 * and only then optionally rethrows the cause wrapped in DatabaseException, which needs no
	 * throws clause here.
	 */
	protected void handleException(Throwable e, boolean throwError) {
		getDAO().print(e);
		getDAO().rollbackAndCloseCurrentSession(e);
		if (throwError)
			throw new DatabaseException(e);
	}

	/**
	 * Always rethrows, wrapping e in DatabaseException.
	 */
	protected void handleException(Throwable e) {
		handleException(e, true);
	}

	/**
	 * Default hook shared by add and update validation; it does nothing, so subclasses override it
	 * to reject entities with InvalidEntityModificationException.
	 */
	protected void validateOnAddOrUpdate(E obj) throws InvalidEntityModificationException {
	}

	protected void validateOnAdd(E obj) throws InvalidEntityModificationException {
		validateOnAddOrUpdate(obj);
	}

	protected void validateOnUpdate(E obj) throws InvalidEntityModificationException {
		validateOnAddOrUpdate(obj);
	}

	@Transactional
	public I add(E obj) {
		validateOnAdd(obj);
		return getDAO().save(obj);
	}

	/**
	 * Validates every element before saving any, so one invalid entity throws before saveList runs
	 * and none of the list reaches the DAO.
	 */
	@Transactional
	public void add(List<E> objs) {
		for (E obj : objs) {
			validateOnAdd(obj);
		}
		getDAO().saveList(objs);
	}

	@Transactional
	public void update(E obj) {
		validateOnUpdate(obj);
		getDAO().saveOrUpdate(obj);
	}

	@Transactional
	public void update(List<E> objs) {
		for (E obj : objs) {
			validateOnUpdate(obj);
		}
		getDAO().saveOrUpdateList(objs);
	}

	@Transactional
	protected void deleteById(I id) {
		getDAO().deleteById(id);
	}

	@Transactional
	public void delete(E obj) {
		getDAO().delete(obj);
	}

	@Transactional(readOnly = true)
	public E reget(E obj) {
		return getDAO().reget(obj);
	}

	@Transactional(readOnly = true)
	public E get(I id) {
		return getDAO().get(id);
	}

	@Transactional(readOnly = true)
	public List<E> list() {
		return getDAO().findAll();
	}

	/**
	 * Loads the full list through findAll and takes its first element, so the cost grows with the
	 * table size.
	 */
	@Transactional(readOnly = true)
	public E findOne() {
		return CollectionsUtil.getFirst_Nullable(getDAO().findAll());
	}

	@Override
	@Transactional(readOnly = true)
	public long countAll() {
		return getDAO().countAll();
	}

	@Override
	@Transactional(readOnly = true)
	public List<E> pageList(long start, int size) {
		return getDAO().findAll(start, size);
	}

	/**
	 * Formatted once, when the class loads, at millisecond precision, so it is shared by every
	 * manager in this JVM run and normally differs between runs.
	 */
	private static String deleteUnifierDateString = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
	private static int deleteCounter = 0;

	/**
	 * Synchronized because the counter is static and shared by all managers; the first call
	 * returns 1.
	 */
	private static synchronized Integer getDeleteCounter() {
		deleteCounter++;
		return deleteCounter;
	}

	private static String deleteDelim = "$$DELETED_MARKER$$";

	/**
	 * Wraps s between markers together with the start timestamp and a fresh counter value, so
	 * marking the same value twice gives distinct strings: with counter 1 and s "x" the result is
	 * marker, stamp, marker, "1", marker, "x", marker, where marker is $$DELETED_MARKER$$.
	 */
	protected String unifyForDelete(String s) {
		return deleteDelim + deleteUnifierDateString + deleteDelim + getDeleteCounter() + deleteDelim + s + deleteDelim;
	}

	@Override
	public E createNew() {
		return getDAO().createNew();
	}

	public static void closeCurrentThreadSessions() {
		BaseAbstractEntityDAO.closeCurrentThreadSessions();
	}

	/**
	 * Plain DAO lookup with no transaction annotation of its own; update and deleteByExtuid call
	 * it inside their write transactions.
	 */
	protected E getByExtuid_UsingDAO(String uid) {
		return getDAO().getByExtuid(uid);
	}

	private E getOrCreateByExtuid_UsingDAO(String uid, boolean creationAllowed) {
		return getDAO().getOrCreateByExtuid(uid, creationAllowed);
	}

	@Override
	@ReadTransactional
	public E getByExtuid(String uid) {
		return getByExtuid_UsingDAO(uid);
	}

	@Override
	@ReadTransactional
	public E getExistingByExtuid(String uid) throws EntityObjectNotFoundException {
		return getDAO().getExistingByExtuid(uid);
	}

	@Override
	@WriteTransactional
	public E getOrCreateByExtuid(String uid, boolean creationAllowed) {
		return getOrCreateByExtuid_UsingDAO(uid, creationAllowed);
	}

	/**
	 * Goes through createNew, so a subclass that overrides createNew affects it too, and then lets
	 * the modifier fill in fields; nothing is validated or saved here.
	 */
	protected E createAndModify(EntityModifier<E> entityModifier) throws EntityModificationException {
		E obj = createNew();
		entityModifier.modify(obj);
		return obj;
	}

	/**
	 * Unlike add(E), returns the saved entity rather than the generated id; validation runs after
	 * the modifier, so it checks the final state.
	 */
	@Override
	@WriteTransactional
	public E add(EntityModifier<E> entityModifier) throws EntityModificationException {
		E obj = createAndModify(entityModifier);
		validateOnAdd(obj);
		getDAO().save(obj);
		return obj;
	}

	/**
	 * A missing extuid throws EntityObjectNotFoundException before the modifier runs. The modifier
	 * changes the loaded entity before validateOnUpdate, so a failed validation throws after the
	 * in-memory object was already altered.
	 */
	@Override
	@WriteTransactional
	public E update(String extuid, EntityModifier<E> entityModifier) throws EntityObjectNotFoundException, EntityModificationException {
		E obj = getByExtuid_UsingDAO(extuid);
		if (obj == null) {
			throw new EntityObjectNotFoundException(extuid, getDAO().getReferenceClass());
		}
		entityModifier.modify(obj);
		validateOnUpdate(obj);
		getDAO().update(obj);
		return obj;
	}

	/**
	 * Hook for deleteByExtuid; overrides can inspect the entity and throw
	 * EntityModificationException to refuse the delete before the DAO call.
	 */
	protected void checkAndDelete(E obj) throws EntityModificationException {
		getDAO().delete(obj);
	}

	@Override
	@WriteTransactional
	public E deleteByExtuid(String extuid) throws EntityObjectNotFoundException, EntityModificationException {
		E obj = getByExtuid_UsingDAO(extuid);
		if (obj == null) {
			throw new EntityObjectNotFoundException(extuid, getDAO().getReferenceClass());
		}
		checkAndDelete(obj);
		return obj;
	}

	@Override
	@ReadTransactional
	public PagedList<E> search(SearchQuery searchQuery) throws InvalidSearchQueryException {
		return getDAO().search(searchQuery);
	}

}
