/*
 * Queries entity type snapshots by revision number, delegating each call to the snapshot DAO.
 */
package ir.galnemex.commons.cm.model.entity_type.logic;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeSnapshotMgr;

public class EntityTypeSnapshotMgr extends BaseEntityTypeSnapshotMgr {

	public int getNextRevisionNumber(EntityType entityType) {
		// One past the latest stored revision, e.g. a latest revision of 3 gives 4.
		return getDAO().getLatestRevisionNumber(entityType) + 1;
	}

	public EntityTypeSnapshot getByEntityTypeAndRevisionNumber(EntityType entityType, int revision) {
		return getDAO().getByEntityTypeAndRevisionNumber(entityType, revision);
	}

}
