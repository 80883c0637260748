/*
 * Builds and runs a Hibernate criteria query over one entity class each time a page or the size is
 * asked for. Aliases, restrictions and order entries are only collected until then. Each getItems
 * or getTotalSize call has createDetachedCriteria build a new DetachedCriteria from them, and
 * createCriteria binds it to the session the provider hands out. getItems then adds the orders and
 * paging, while getTotalSize adds a row-count projection instead. clone copies the three
 * collections, so a clone can be refined apart from the original while both share the entity
 * class, alias and session provider.
 */
package ir.galnemex.commons.paged_list.hibernate;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntriesUtil;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.paged_list.api.OrderedPagedList;
import ir.galnemex.commons.paged_list.util.OrderedPagedListUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * A paged list of the entities of one class that match the added criteria. Each page and the total
 * size run a fresh {@link DetachedCriteria} on the session of the session provider, so the list can
 * be read again, cloned and refined at any time.
 */
public class HibernateDetachedCriteriaPagedList<E> implements OrderedPagedList<E> {

	private static final long serialVersionUID = 1L;

	private final Class<E> entityClass;
	private final String alias;
	private final HibernateSessionProvider sessionProvider;
	/**
	 * Alias to association path. Insertion order is kept, so createAlias calls are replayed in the
	 * order made; reusing an alias name replaces its path but keeps its first position.
	 */
	private Map<String, String> alias2AssociationPath = new LinkedHashMap<String, String>();
	/**
	 * Each Criterion is added to the query separately, so Hibernate joins them with AND.
	 */
	private List<Criterion> criteria = new ArrayList<Criterion>();
	/**
	 * setOrderEntries stores the caller's list itself, so later changes through either reference
	 * reach the other.
	 */
	private List<OrderEntry> orderEntries = new ArrayList<OrderEntry>();

	/**
	 * alias may be null, in which case the root is created without one.
	 */
	public HibernateDetachedCriteriaPagedList(Class<E> entityClass, String alias, HibernateSessionProvider sessionProvider) {
		this.entityClass = entityClass;
		this.alias = alias;
		this.sessionProvider = sessionProvider;
	}

	/**
	 * Returns this so calls can be chained, as in list.clone().add(...).
	 */
	public HibernateDetachedCriteriaPagedList<E> add(Criterion criterion) {
		criteria.add(criterion);
		return this;
	}

	public HibernateDetachedCriteriaPagedList<E> createAlias(String associationPath, String alias) {
		alias2AssociationPath.put(alias, associationPath);
		return this;
	}

	/**
	 * The new order comes before the orders already added.
	 */
	public void addOrder_first(String propertyName, OrderDirection orderDirection) {
		OrderedPagedListUtil.addToOrderEntries(this, new SimpleOrderEntry(propertyName, orderDirection));
	}

	/**
	 * The new order comes after the orders already added; it is dropped when its key is already ordered on.
	 */
	public void addOrder_last(OrderEntry orderEntry) {
		orderEntries.add(orderEntry);
		OrderEntriesUtil.removeRedundantEntries(orderEntries);
	}

	@Override
	public List<OrderEntry> getOrderEntries() {
		return orderEntries;
	}

	@Override
	public void setOrderEntries(List<OrderEntry> orderEntries) {
		this.orderEntries = orderEntries;
	}

	protected DetachedCriteria createDetachedCriteria() {
		// A null alias picks the one-argument forClass; otherwise properties can be prefixed with
		// the alias.
		DetachedCriteria detachedCriteria = alias == null ? DetachedCriteria.forClass(entityClass)
				: DetachedCriteria.forClass(entityClass, alias);
		for (Map.Entry<String, String> entry : alias2AssociationPath.entrySet())
			detachedCriteria.createAlias(entry.getValue(), entry.getKey());
		for (Criterion criterion : criteria)
			detachedCriteria.add(criterion);
		return detachedCriteria;
	}

	protected Criteria createCriteria() {
		// Builds a new query on every call and asks the provider for the session each time;
		// nothing here closes that session.
		return createDetachedCriteria().getExecutableCriteria(sessionProvider.provideSession());
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<E> getItems(long startItemIndex, int pageSize) {
		Criteria crit = createCriteria();
		// Entries are applied in list order, so the first is the primary sort key: [rank desc,
		// name asc] gives rank 2 items first, ties broken by name.
		for (OrderEntry orderEntry : orderEntries)
			crit.addOrder(orderEntry.getOrderDirection().isAscending() ? Order.asc(orderEntry.getOrderKey())
					: Order.desc(orderEntry.getOrderKey()));
		// Offset and limit of the page; the long start index is narrowed to int here.
		crit.setFirstResult((int) startItemIndex);
		crit.setMaxResults(pageSize);
		return crit.list();
	}

	@Override
	public long getTotalSize() {
		// Only the count is needed, so no order entries are added to this query.
		Number count = (Number) createCriteria().setProjection(Projections.rowCount()).uniqueResult();
		// A null result counts as 0.
		return count == null ? 0 : count.longValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public HibernateDetachedCriteriaPagedList<E> clone() {
		try {
			// super.clone copies the fields shallowly; the three collections are then replaced
			// with copies, so add, createAlias or addOrder_last on the clone leave the original
			// untouched, while the Criterion and OrderEntry objects themselves stay shared.
			HibernateDetachedCriteriaPagedList<E> clone = (HibernateDetachedCriteriaPagedList<E>) super.clone();
			clone.alias2AssociationPath = new LinkedHashMap<String, String>(alias2AssociationPath);
			clone.criteria = new ArrayList<Criterion>(criteria);
			clone.orderEntries = new ArrayList<OrderEntry>(orderEntries);
			return clone;
		} catch (CloneNotSupportedException e) {
			// Rethrown unchecked so clone() declares no checked exception.
			throw new RuntimeException("Could not clone.");
		}
	}

}
