/*
 * Declares what a manager for entities of type E offers: making new instances, counting, paging,
 * searching, and add, update and delete operations that apply EntityModifier callbacks and find
 * entities by extuid through the two finder interfaces it extends.
 */
package ir.galnemex.commons.model;

import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.List;

public interface BasicEntityMgr<E> extends EntityByExtuidFinder<E>, EntityByExtuidFinderOrCreator<E> {

	public E createNew();

	public long countAll();

	/**
	 * listStart is a long offset while listLength is an int, matching the long total from
	 * countAll.
	 */
	public List<E> pageList(long listStart, int listLength);

	public PagedList<E> search(SearchQuery searchQuery) throws InvalidSearchQueryException;

	public E add(EntityModifier<E> entityModifier) throws EntityModificationException;

	public E update(String extuid, EntityModifier<E> entityModifier) throws EntityObjectNotFoundException, EntityModificationException;

	public E deleteByExtuid(String extuid) throws EntityObjectNotFoundException, EntityModificationException;
}
