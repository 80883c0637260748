package ir.galnemex.commons.cm.model.entity_type.dao;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeDAO;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * <p>
 * This class provides additional implementation for <a
 * href="ir.galnemex.commons.cm.model.entity_type.EntityType.html">EntityType</a>
 * data access object. Base implementation is already provided in <a
 * href="ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeDAO.html">BaseEntityTypeDAO</a>
 * and more base implementation (if needed) should be added there.
 * </p>
 * 
 */
public class EntityTypeDAO extends BaseEntityTypeDAO {
	
	/**
	 * Ascending id gives a stable row order.
	 */
	protected Order getDefaultOrder() {
		return Order.asc("id");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long save(EntityType obj) {
		// EntityType ids are Long, so the cast narrows the base save result.
		return super.save(obj);
	}

	/**
	 * Lists all Entity Types whose name matches the provided pattern.
	 *
	 * @param start
	 *            The zero-based offset of the first result.
	 * @param size
	 *            The size of the result set.
	 * @param name
	 *            A {@code String} the entity types name should match
	 *            against.
	 * @return A new list of entity types whose name matches the pattern.
	 */
	public List<EntityType> findAll(long start, int size, String name) {
		Criteria crit = createCriteria();
		// ANYWHERE wraps the pattern in % on both ends, so "ab" matches "xaby". Any % or _ inside
		// name still acts as a wildcard.
		crit.add(Restrictions.like("name", name, MatchMode.ANYWHERE));

		// start is narrowed to int and must fit in one.
		crit.setFirstResult((int) start);
		crit.setMaxResults(size);

		return crit.list();
	}

	/**
	 * Counts number of all entity types whose name matches the provided pattern
	 * <br/>
	 * This method should be used as a pair with {@link #findAll(long, int,
	 * String) findAll} for efficient pagination.
	 * 
	 * @param name
	 *            The pattern an entity type should match to.
	 * @return Number of entity types matching the pattern.
	 */
	public long countAll(String name) {
		Criteria crit = createCriteria();
		// Same filter as findAll, so the count matches the total of its pages.
		crit.add(Restrictions.like("name", name, MatchMode.ANYWHERE));

		return getRowCount(crit);
	}
}
