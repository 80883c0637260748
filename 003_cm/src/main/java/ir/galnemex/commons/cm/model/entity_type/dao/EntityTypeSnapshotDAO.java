package ir.galnemex.commons.cm.model.entity_type.dao;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeSnapshotDAO;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * <p>
 * This class provides additional implementation for <a
 * href="ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot.html">EntityTypeSnapshot</a>
 * data access object. Base implementation is already provided in <a
 * href="ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeSnapshotDAO.html">BaseEntityTypeSnapshotDAO</a>
 * and more base implementation (if needed) should be added there.
 * </p>
 * 
 */
public class EntityTypeSnapshotDAO extends BaseEntityTypeSnapshotDAO {
	/**
	 * Returns the highest revision among the entity type's snapshots. With no snapshots the
	 * maximum is null, and unboxing it throws NullPointerException, so at least one snapshot must
	 * exist.
	 */
	public int getLatestRevisionNumber(EntityType entityType) {
		return (Integer) createCriteria()
				.add(Restrictions.eq("entityType", entityType))
				.setProjection(Projections.max("revision"))
				.uniqueResult();
	}

	/**
	 * Returns null when no snapshot has this revision. uniqueResult throws if more than one
	 * matches.
	 */
	public EntityTypeSnapshot getByEntityTypeAndRevisionNumber(EntityType entityType, int revision) {
		return (EntityTypeSnapshot) createCriteria()
				.add(Restrictions.eq("entityType", entityType))
				.add(Restrictions.eq("revision", revision))
				.uniqueResult();
	}
}
