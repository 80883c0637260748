/*
 * Keeps a per-instance change history as a list of diffs, filled by the aspect callbacks that run
 * before an entity instance is added, edited, deleted or undeleted. Each callback builds a diff
 * and stamps it with the current user from the CM context, the revision of the entity type's
 * newest snapshot and a revision number. It then appends the diff to the list read through the
 * history manager and writes the whole list back. Revision numbers count up from the last stored
 * diff, so list order carries their meaning.
 */
package ir.galnemex.commons.cm.aspect.history_kept;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiffUtils;
import ir.galnemex.commons.cm.aspect.history_kept.model.logic.EntityInstanceMgr_HistoryKeptRelated;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_HistoryKept extends AbstractAspect {

	private static final transient Logger logger = Logger.getLogger(Aspect_HistoryKept.class);

	public static final String NAME = "historyKept";

	@Autowired
	private CmContextInterface cmContext;

	@Autowired
	private EntityInstanceMgr_HistoryKeptRelated entityInstanceMgr_HistoryKeptRelated;

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Appending happens only in memory on the list just read; nothing is stored until the caller
	 * passes the result to setHistoryFor.
	 */
	private List<EntityInstanceDiff> addToHistoryAndGetAll(EntityInstance entityInstance, EntityInstanceDiff diff) {
		List<EntityInstanceDiff> diffList = getHistoryOf(entityInstance);
		diffList.add(diff);
		return diffList;
	}

	/**
	 * Parses the property's data as a JSON list of diffs. A malformed payload is logged and
	 * rethrown unchecked, so callers cannot treat it as an empty history.
	 */
	public List<EntityInstanceDiff> getHistoryOf(PropertyInstance propertyInstance) {
		try {
			return JacksonUtils.convertToList(propertyInstance.getData(), EntityInstanceDiff.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid HistoryKept aspect data. PropertyInstance: "
					+ propertyInstance);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null from the manager becomes an empty mutable list, so callers can append to it and
	 * generateNewRevision sees size 0.
	 */
	public List<EntityInstanceDiff> getHistoryOf(EntityInstance entityInstance) {
		List<EntityInstanceDiff> diffList = null;
		try {
			diffList = entityInstanceMgr_HistoryKeptRelated.getList(entityInstance);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid HistoryKept aspect data. EntityInstance: "
					+ entityInstance);
			throw new RuntimeException(e);
		}
		if (diffList == null) {
			diffList = new ArrayList<EntityInstanceDiff>();
		}
		return diffList;
	}

	public void setHistoryFor(EntityInstance entityInstance, List<EntityInstanceDiff> history) {
		entityInstanceMgr_HistoryKeptRelated.setHistoryFor(entityInstance, history);
	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		EntityInstanceDiff diff = EntityInstanceDiffUtils.createCreationDiff(entityInstance);
		diff.setCreator(cmContext.getCurrentUserUsername());
		diff.setSnapshotRevision(getSnapshotRevision(entityInstance));
		// A creation diff always gets revision 0, whatever history may already be stored.
		diff.setRevision(0);
		setHistoryFor(entityInstance, addToHistoryAndGetAll(entityInstance, diff));
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		// An edit that changes nothing produces an empty diff and adds no history entry and no
		// revision.
		EntityInstanceDiff newDiff = EntityInstanceDiffUtils.findDiff(oldEntityInstance, newEntityInstance);
		if (!newDiff.isEmpty()) {
			newDiff.setCreator(cmContext.getCurrentUserUsername());
			List<EntityInstanceDiff> oldDiffs = getHistoryOf(oldEntityInstance);
			newDiff.setRevision(generateNewRevision(oldDiffs));
			newDiff.setSnapshotRevision(getSnapshotRevision(oldEntityInstance));
			// History is read from the old instance but written onto the new one, so the extended
			// list travels with the edited version.
			setHistoryFor(newEntityInstance, addToHistoryAndGetAll(oldEntityInstance, newDiff));
		}
	}

	@Override
	public void onBeforeDeleteEntityInstance(EntityInstance entityInstance) {
		// A diff is recorded only if _isDeleted is currently false, so deleting an already deleted
		// instance adds nothing. The undelete hook below mirrors this with the flags swapped.
		if (!entityInstance.get("_isDeleted").asBoolean()) {
			EntityInstanceDiff newDiff = EntityInstanceDiffUtils.createChangeDiffForSpecialField_IsDeleted(
					entityInstance, false, true);
			newDiff.setCreator(cmContext.getCurrentUserUsername());
			List<EntityInstanceDiff> oldDiffs = getHistoryOf(entityInstance);
			newDiff.setRevision(generateNewRevision(oldDiffs));
			newDiff.setSnapshotRevision(getSnapshotRevision(entityInstance));
			setHistoryFor(entityInstance, addToHistoryAndGetAll(entityInstance, newDiff));
		}
	}

	@Override
	public void onBeforeUnDeleteEntityInstance(EntityInstance entityInstance) {
		if (entityInstance.get("_isDeleted").asBoolean()) {
			EntityInstanceDiff newDiff = EntityInstanceDiffUtils.createChangeDiffForSpecialField_IsDeleted(
					entityInstance, true, false);
			newDiff.setCreator(cmContext.getCurrentUserUsername());
			List<EntityInstanceDiff> oldDiffs = getHistoryOf(entityInstance);
			newDiff.setRevision(generateNewRevision(oldDiffs));
			newDiff.setSnapshotRevision(getSnapshotRevision(entityInstance));
			setHistoryFor(entityInstance, addToHistoryAndGetAll(entityInstance, newDiff));
		}
	}

	/**
	 * Takes the last element of the type's created snapshots; an entity type with no snapshots
	 * makes get(-1) throw IndexOutOfBoundsException.
	 */
	private int getSnapshotRevision(EntityInstance entityInstance) {
		EntityType entityType = entityInstance.getEntityType();
		List<EntityTypeSnapshot> snapShots = entityType.getCreatedSnapshots();
		return snapShots.get(snapShots.size() - 1).getRevision();
	}

	/**
	 * The next revision is one more than the last stored diff's revision, e.g. a last revision of
	 * 4 gives 5. An empty history gives 0.
	 */
	private int generateNewRevision(List<EntityInstanceDiff> oldDiffs) {
		if (oldDiffs.size() == 0) {
			return 0;
		} else {
			return oldDiffs.get(oldDiffs.size() - 1).getRevision() + 1;
		}
	}

	/**
	 * This aspect contributes no enriched property data and returns null.
	 */
	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance,
			boolean hasAccessToDeletedEntities, int depth) {
		return null;
	}
}
