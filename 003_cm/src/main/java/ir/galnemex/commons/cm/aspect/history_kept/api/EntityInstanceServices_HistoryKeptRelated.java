/*
 * Exposes the history of one entity instance, addressed by entity type key and uid in the path, as
 * REST endpoints. They return a filtered, paged list of diffs and the instance state after a given
 * diff or revision, and they restore the instance to such a state. Each endpoint verifies that the
 * type's service is enabled and that the type has the history-kept aspect, checks named access
 * rights, and calls the history manager. Endpoints that take a revision number first turn it into
 * a diff uid and then follow the same path as the diff-uid ones.
 */
package ir.galnemex.commons.cm.aspect.history_kept.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.history_kept.Aspect_HistoryKept;
import ir.galnemex.commons.cm.aspect.history_kept.CmHistoryKeptContextInterface;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.history_kept.model.logic.EntityInstanceHistoryKeptException;
import ir.galnemex.commons.cm.aspect.history_kept.model.logic.EntityInstanceMgr_HistoryKeptRelated;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity/{entityTypeKey:[^/]+}/items/{uid:[^/]+}/history/")
public class EntityInstanceServices_HistoryKeptRelated extends AbstractJsonService {

	private static final transient Logger logger = Logger
			.getLogger(EntityInstanceServices_HistoryKeptRelated.class);

	private static final String PATH_PARAM_UID = "uid";
	private static final String PATH_PARAM_ENTITY_TYPE_KEY = "entityTypeKey";

	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;

	@Autowired
	private EventLogManager eventLogManager;

	@Autowired
	private EntityInstanceMgr_HistoryKeptRelated entityInstanceMgr_HistoryKeptRelated;

	@Autowired
	private EntityTypeMgr entityTypeMgr;

	@Autowired
	private CmHistoryKeptContextInterface cmHistoryKeptContext;

	@PathParam(PATH_PARAM_ENTITY_TYPE_KEY)
	private String entityTypeKey;

	@PathParam(PATH_PARAM_UID)
	private String uid;

	/**
	 * A disabled service answers Not Found and a type without the aspect answers Bad Request. The
	 * entity type is fetched again through the manager on each call.
	 */
	private void checkServiceDisabled() throws EntityTypeNotFoundException {
		if (getEntityType().getProcessedEntitySchema().isServiceDisabled()) {
			throw ResponseException.createWithStatus_NotFound("Service is disabled");
		}
		if (!getEntityType().hasAspect(Aspect_HistoryKept.NAME)) {
			throw ResponseException.createWithStatus_BadRequest("History keeping is disabled for the selected entity type.");
		}
	}

	private EntityType getEntityType() throws EntityTypeNotFoundException {
		EntityType entityType = entityTypeMgr.getExistingByKey(entityTypeKey);
		return entityType;
	}

	/**
	 * Deleted entities are included only when the caller both asks for them and holds
	 * hasAccessToDeletedEntities. Otherwise the answer is false rather than an error.
	 */
	private boolean shouldAccessToDeletedEntities(boolean showDeleted) {
		boolean shouldAccessToDeletedEntities = false;
		if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			shouldAccessToDeletedEntities = true;
		}
		return shouldAccessToDeletedEntities;
	}

	/**
	 * Filtering happens before paging, so the page and the total count both reflect only diffs the
	 * user may see and that match the username and date filters.
	 */
	@GET
	public HistoryCollectionDTO getHistory(@DefaultValue("1") @QueryParam("depth") int depth,
			@DefaultValue("false") @QueryParam("showDeleted") boolean showDeleted,
			@DefaultValue("dsc") @QueryParam("sort") String sortType, @QueryParam("username") String username,
			@QueryParam("startDate") Long startDate, @QueryParam("endDate") Long endDate,
			@DefaultValue("false") @QueryParam("loadSchema") Boolean loadSchema,
			@DefaultValue("0") @QueryParam("startItemIndex") int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") int pageSize)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		checkServiceDisabled();
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(showDeleted);
		cmAccessChecker.checkAccess("diffViewer");

		List<EntityInstanceDiff> history = entityInstanceMgr_HistoryKeptRelated.getHistory(uid, entityTypeKey,
				hasAccessToDeletedEntities, depth);

		// Only the exact value "dsc", which is the default, reverses the manager's order; any
		// other sort value keeps it as returned.
		if ("dsc".equals(sortType)) {
			Collections.reverse(history);
		}

		EntityInstance entityInstance = entityInstanceMgr_HistoryKeptRelated.getLatestRevision(uid, entityTypeKey,
				hasAccessToDeletedEntities);

		List<EntityInstanceDiff> viewableHistory = new ArrayList<EntityInstanceDiff>();
		// Each diff must pass the per-diff access check against the latest revision. A blank
		// username matches any creator, and both date bounds are inclusive and compared with the
		// diff's date.
		for (EntityInstanceDiff entityInstanceDiff : history) {
			if (cmHistoryKeptContext.hasCurrentUserAccessToDiff(entityInstance, entityInstance.getEntityType(),
					entityInstanceDiff.getUid())) {
				if ((StringUtils.isBlank(username) || username.equals(entityInstanceDiff.getCreator()))
						&& (endDate == null || entityInstanceDiff.getDate() <= endDate)
						&& (startDate == null || entityInstanceDiff.getDate() >= startDate)) {
					viewableHistory.add(entityInstanceDiff);
				}
			}
		}
		// pagination
		List<EntityInstanceDiff> items = new ArrayList<>();
		// Pages by index into the filtered list, e.g. 23 viewable diffs with startItemIndex 20 and
		// pageSize 10 give items 20 to 22. A start at or past the size gives an empty page.
		if (startItemIndex < viewableHistory.size()) {
			for (int i = startItemIndex; i < startItemIndex + pageSize; i++) {
				if (i < viewableHistory.size())
					items.add(viewableHistory.get(i));
			}
		}
		// A pageSize of -1 returns every viewable diff. The loop above adds nothing in that case
		// because its upper bound is below the start.
		if (pageSize == -1) {
			items.clear();
			items.addAll(viewableHistory);
		}

		// Maps each distinct snapshot revision on the current page to its processed JSON schema,
		// looking each one up once, and only when loadSchema is set.
		HashMap<Integer, String> out = new HashMap<Integer, String>();
		if (loadSchema) {
			for (EntityInstanceDiff i : items) {
				if (out.get(i.getSnapshotRevision()) == null) {
					out.put(i.getSnapshotRevision(),
							EntityTypeSnapshotMgr.getInstance().getByEntityTypeAndRevisionNumber(getEntityType(),
									i.getSnapshotRevision()).getProcessedJsonSchema());
				}
			}
		}
		// The total is the filtered count before paging, so clients can compute the number of
		// pages.
		return new HistoryCollectionDTO(items, viewableHistory.size(), out);
	}

	@GET
	@Path("stateAfterDiff")
	public EntityInstance getStateAfterDiff(@QueryParam("diffUid") String diffUid,
			@QueryParam("extent") String extent,
			@QueryParam("hasAccessToDeletedEntities") @DefaultValue("false") boolean hasAccessToDeletedEntities)
			throws JsonProcessingException, EntityObjectNotFoundException, AccessDeniedException,
			ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException {
		return checkAccessAndGetState(diffUid, extent, hasAccessToDeletedEntities);
	}

	@GET
	@Path("stateOfRevision")
	public EntityInstance getInfo(@QueryParam("revision") int revision, @QueryParam("extent") String extent,
			@QueryParam("hasAccessToDeletedEntities") @DefaultValue("false") boolean hasAccessToDeletedEntities)
			throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException,
			JsonProcessingException, InconsistenceEntityVersionException, ValidationException {

		checkServiceDisabled();
		String diffUid = entityInstanceMgr_HistoryKeptRelated.getExistingDiffUidByRevisionNumber(uid, entityTypeKey,
				revision, hasAccessToDeletedEntities);

		return checkAccessAndGetState(diffUid, extent, hasAccessToDeletedEntities);
	}

	/**
	 * Decides access to deleted entities, checks the service and the diffViewer right, loads the
	 * instance as of the diff, applies the per-diff access check, then enriches the result with
	 * the requested extent.
	 */
	private EntityInstance checkAccessAndGetState(String diffUid, String extent, boolean hasAccessToDeletedEntities)
			throws AccessDeniedException, EntityTypeNotFoundException, EntityObjectNotFoundException {

		boolean accessToDeletedEntities = shouldAccessToDeletedEntities(hasAccessToDeletedEntities);

		checkServiceDisabled();

		cmAccessChecker.checkAccess("diffViewer");

		EntityInstance entityInstance = entityInstanceMgr_HistoryKeptRelated.getByUidAndDiffUid(uid, diffUid,
				entityTypeKey, extent, accessToDeletedEntities);

		cmHistoryKeptContext.checkCurrentUserAccessToDiff(entityInstance, entityInstance.getEntityType(), diffUid);

		return entityInstance.getEnrichedInstance(extent, accessToDeletedEntities);
	}

	@POST
	@Path("restoreToAfterDiff")
	public EntityInstance restoreToAfterDiff(@QueryParam("diffUid") String diffUid)
			throws JsonProcessingException, EntityObjectNotFoundException, AccessDeniedException,
			ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException,
			EntityInstanceHistoryKeptException {
		return checkAccessAndRestoreToAfterDiff(diffUid);
	}

	@POST
	@Path("restoreToRevision")
	public EntityInstance restoreToRevision(@QueryParam("revision") int revision)
			throws EntityTypeNotFoundException, AccessDeniedException, EntityObjectNotFoundException,
			InconsistenceEntityVersionException, ValidationException, JsonProcessingException,
			EntityInstanceHistoryKeptException, EntityInstanceHistoryKeptException {
		// The revision is resolved without access to deleted entities, and this happens before the
		// service check inside the shared restore path.
		String diffUid = entityInstanceMgr_HistoryKeptRelated.getExistingDiffUidByRevisionNumber(uid, entityTypeKey,
				revision, false);
		return checkAccessAndRestoreToAfterDiff(diffUid);
	}

	private EntityInstance checkAccessAndRestoreToAfterDiff(String diffUid)
			throws InconsistenceEntityVersionException, ValidationException, EntityTypeNotFoundException,
			EntityObjectNotFoundException, AccessDeniedException, EntityInstanceHistoryKeptException {
		checkServiceDisabled();
		// Three rights are checked in sequence. The first is built from the type key, e.g. key
		// "news" gives "update_news,allEntitiesManager".
		cmAccessChecker.checkAccess("update_" + entityTypeKey + "," + "allEntitiesManager");
		cmAccessChecker.checkAccess("diffViewer");
		cmAccessChecker.checkAccess("entity_version_revert");

		EntityInstance entityInstance = entityInstanceMgr_HistoryKeptRelated.getLatestRevision(uid, entityTypeKey,
				false);
		// The per-diff check runs against the latest non-deleted revision, before anything is
		// logged or changed.
		cmHistoryKeptContext.checkCurrentUserAccessToDiff(entityInstance, entityInstance.getEntityType(), diffUid);

		ObjectNode detail = JacksonUtils.createEmptyObjectNode().put("diffUid", diffUid);
		// The event is logged as FAILED before the restore and switched to succeeded only after it
		// returns. A restore that throws therefore leaves a failed log entry with the diff uid in
		// its detail.
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.restore", Status.FAILED,
				entityInstance, detail);
		EntityInstance out = entityInstanceMgr_HistoryKeptRelated.restoreToAfterDiff(entityInstance, diffUid,
				false);
		eventLogManager.updateStatusToSucceeded(logUid);
		return out;
	}

}
