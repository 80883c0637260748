/*
 * Entity manager base that forwards each BasicEntityMgr operation to the DAO returned by getDAO.
 * It adds only the steps that combine calls: create, modify and save for add; load, modify and
 * update for update; and an existence check before delete.
 */
package ir.galnemex.commons.persistence.mongo.base;

import ir.galnemex.commons.model.BasicEntityMgr;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityModifier;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

public abstract class BaseAbstractMongoEntityMgr<E extends ir.galnemex.commons.persistence.mongo.MongoIdContainer> implements BasicEntityMgr<E> {
	protected abstract BaseAbstractMongoEntityDAO<E> getDAO();
	
	@Override
	public E getByExtuid(String uid) {
		return getDAO().getByExtuid(uid);
	}

	@Override
	public E getExistingByExtuid(String uid) throws EntityObjectNotFoundException {
		return getDAO().getExistingByExtuid(uid);
	}

	private E getOrCreateByExtuid_UsingDAO(String uid, boolean creationAllowed) {
		return getDAO().getOrCreateByExtuid(uid, creationAllowed);
	}
	@Override
	public E getOrCreateByExtuid(String uid, boolean creationAllowed) {
		return getOrCreateByExtuid_UsingDAO(uid, creationAllowed);
	}

	@Override
	public E createNew() {
		return getDAO().createNew();
	}

	@Override
	public long countAll() {
		return getDAO().getCount();
	}
	@Override
	public List<E> pageList(long listStart, int listLength) {
		// listStart is narrowed to int, and a listLength of 0 means no limit.
		return getDAO().findAll((int)listStart, listLength);
	}

	@Override
	public PagedList<E> search(SearchQuery searchQuery) throws InvalidSearchQueryException {
		return getDAO().search(searchQuery);
	}
	
	@Override
	public E add(EntityModifier<E> entityModifier) throws EntityModificationException {
		// The entity is built and modified before save, so save can assign its Mongo id to the
		// returned object.
		final E o = createAndModify(entityModifier);
		getDAO().save(o);
		return o;
	}
	
	public String add(E obj) {
		return getDAO().save(obj);
	}
	@Override
	public E update(String uid, EntityModifier<E> entityModifier) throws EntityObjectNotFoundException, EntityModificationException {
		// Loads by extuid but writes by Mongo id, so the entity keeps the id it was loaded with; a
		// modifier that throws stops the update before anything is written.
		final E o = getDAO().getExistingByExtuid(uid);
		entityModifier.modify(o);
		getDAO().update(o);
		return o;
	}
	
	public void update(E obj) {
		getDAO().update(obj);
	}

	@Override
	public E deleteByExtuid(String uid) throws EntityObjectNotFoundException {
		// Loads first, so a missing extuid throws and the caller gets the removed entity back. The
		// removal itself matches by extuid, so every document with that extuid goes.
		final E o = getDAO().getByExtuid(uid);	
		if (o == null)
			throw new EntityObjectNotFoundException(uid,getDAO().getReferenceClass());
		getDAO().deleteByExtuid(uid);
		return o;
	}
	protected E createAndModify(EntityModifier<E> entityModifier) throws EntityModificationException {
		final E o = createNew();
		entityModifier.modify(o);
		return o;
	}
}
