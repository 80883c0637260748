/*
 * REST resource for the instances of one entity type: paged listing, fetching one instance,
 * creating, editing, deleting and undeleting. Every endpoint first rejects a type whose schema
 * disables its service, then checks a feature built from an operation prefix and the type key, and
 * works through the instance manager that EntityInstanceMgrProvider returns for that key. Writes
 * keep a fixed logging order: an event log entry is added, immediately marked failed, the manager
 * call runs, and only after it returns is the entry marked succeeded, so an exception leaves a
 * failed record behind.
 */
package ir.galnemex.commons.cm.api.entity_instance;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity/{entityTypeKey:[^/]+}/items/")
public class EntityInstanceResource extends AbstractJsonService {

	public static final String PATH_PARAM_UID = "uid";
	/**
	 * The [^/]+ pattern limits a uid to one path segment, which lets the undelete route add
	 * "/undelete" after it without ambiguity.
	 */
	public static final String PATH_PARAM_PART_UID = "{uid: [^/]+}";
	protected static final String PATH_PARAM_ENTITY_TYPE_KEY = "entityTypeKey";

	@Autowired
	protected CmContextInterface cmContext;

	@Autowired
	protected CmAccessCheckerInterface cmAccessChecker;

	@Autowired
	protected EventLogManager eventLogManager;

	@Autowired
	protected EntityTypeMgr entityTypeMgr;

	@PathParam(PATH_PARAM_ENTITY_TYPE_KEY)
	protected String entityTypeKey;

	/**
	 * On routes whose template has no uid segment, such as the list and add endpoints, this field
	 * gets no value from the URL.
	 */
	@PathParam(PATH_PARAM_UID)
	protected String uid;

	protected void checkServiceDisabled() throws EntityTypeNotFoundException {
		if (this.getEntityType().getProcessedEntitySchema().isServiceDisabled())
			throw ResponseException.createWithStatus_NotFound("Service is disabled");
	}

	protected EntityType getEntityType() throws EntityTypeNotFoundException {
		return entityTypeMgr.getExistingByKey(entityTypeKey);
	}

	/**
	 * Builds the feature string from the prefix and the key, e.g. "update_" and "invoice" give
	 * "update_invoice,allEntitiesManager".
	 */
	protected void checkEntityTypeAccess(String accessType) throws AccessDeniedException {
		String featureName = accessType + entityTypeKey + "," + "allEntitiesManager";
		cmAccessChecker.checkAccess(featureName);
	}

	/**
	 * The provider is asked again on each call, so add and the other writes look up the manager
	 * more than once per request.
	 */
	protected EntityInstanceMgr getEntityInstanceMgr() throws EntityTypeNotFoundException {
		return EntityInstanceMgrProvider.getMgr(this.entityTypeKey);
	}

	/**
	 * The result is true only if the caller requested deleted entities and holds
	 * "hasAccessToDeletedEntities". Every endpoint except getList passes true.
	 */
	protected boolean shouldAccessToDeletedEntities(boolean showDeleted) {
		boolean shouldAccessToDeletedEntities = false;
		if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities"))
			shouldAccessToDeletedEntities = true;
		return shouldAccessToDeletedEntities;
	}

	/**
	 * Deleted entities are excluded by default. Paging starts at item index 1 with 10 items per
	 * page unless the query overrides it.
	 */
	@GET
	public TabularCollectionDTO<EntityInstance> getList(
			@DefaultValue("false") @QueryParam("showDeleted") boolean showDeleted,
			@DefaultValue("1") @QueryParam("startItemIndex") int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") int pageSize, @QueryParam("orderKey") String orderKey,
			@DefaultValue("asc") @QueryParam("orderDirection") String orderDirection)
			throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException,
			InvalidSearchQueryDtoException {
		checkServiceDisabled();
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(showDeleted);
		checkEntityTypeAccess("read_");
		// Without orderKey the manager receives a null order entry and sorts in its own way.
		OrderEntry orderEntry = null;
		if (orderKey != null)
			orderEntry = new SimpleOrderEntry(orderKey, OrderDirection.valueOf(!"desc".equals(orderDirection)));
		ListAndTotalCount<EntityInstance> listAndTotalCount = getEntityInstanceMgr().getList(
				"list", hasAccessToDeletedEntities, startItemIndex, pageSize,
				orderEntry);
		// No third value is given to the DTO; only the page items and the total count are
		// returned.
		return new SimpleTabularCollectionDTO<EntityInstance>(listAndTotalCount.getItems(),
				listAndTotalCount.getTotalCount(), null);
	}

	@GET
	@Path(PATH_PARAM_PART_UID)
	public EntityInstance getInfo(@QueryParam("extent") String extent)
			throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException {
		checkServiceDisabled();
		checkEntityTypeAccess("read_");
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// A blank uid is rejected only after the service and access checks have passed.
		if (StringUtils.isBlank(uid))
			throw new BadRequestException("uid is null");
		EntityInstance enrichedEntityInstance = getEntityInstanceMgr().getByUid_Enriched(uid, extent,
				hasAccessToDeletedEntities);
		return enrichedEntityInstance;
	}

	/**
	 * A missing body or a body without data is rejected with 400 before any access check or
	 * logging.
	 */
	private void checkNotEmpty(EntityInstance entityInstance) {
		if (entityInstance == null || entityInstance.getData() == null)
			throw ResponseException.createWithStatus_BadRequest("The entity data is null");
	}

	@POST
	public EntityInstance add(EntityInstance rawEntityInstance) throws ValidationException, AccessDeniedException,
			EntityTypeNotFoundException, EntityObjectNotFoundException {
		checkServiceDisabled();
		checkNotEmpty(rawEntityInstance);
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		checkEntityTypeAccess("create_");
		// Binds the instance to the type resolved from the URL before it is logged and saved.
		rawEntityInstance.setEntityType(getEntityType());
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.create",
				rawEntityInstance);
		eventLogManager.updateStatusToFailed(logUid);
		getEntityInstanceMgr().add(rawEntityInstance, hasAccessToDeletedEntities);
		// The instance is read back by the uid it carries after add, so the response is the
		// enriched form and not the raw input.
		EntityInstance entityInstance = getEntityInstanceMgr().getByUid_Enriched(rawEntityInstance.getUid(),
				hasAccessToDeletedEntities);
		eventLogManager.updateStatusToSucceeded(logUid);
		return entityInstance;
	}

	@POST
	@Path(PATH_PARAM_PART_UID)
	public EntityInstance edit(EntityInstance rawEntityInstance)
			throws ValidationException, AccessDeniedException, InconsistenceEntityVersionException,
			EntityTypeNotFoundException, EntityObjectNotFoundException {
		checkServiceDisabled();
		checkNotEmpty(rawEntityInstance);
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		checkEntityTypeAccess("update_");
		rawEntityInstance.setEntityType(getEntityType());
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.update",
				rawEntityInstance);
		eventLogManager.updateStatusToFailed(logUid);
		// Every special field name is removed from the payload, so values the client sends for
		// those fields never reach the edit call.
		for (SpecialField specialField : SpecialFieldManager.getInstance().getSpecialFieldList())
			rawEntityInstance.remove(specialField.getFieldName());
		EntityInstance entityInstance = getEntityInstanceMgr().edit(uid, rawEntityInstance,
				hasAccessToDeletedEntities);
		eventLogManager.updateStatusToSucceeded(logUid);
		return entityInstance;
	}

	@DELETE
	@Path(PATH_PARAM_PART_UID)
	public void delete(@Context HttpServletRequest requestContext)
			throws AccessDeniedException, EntityTypeNotFoundException, EntityObjectNotFoundException {
		checkServiceDisabled();
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		checkEntityTypeAccess("delete_");
		// The existing instance is fetched first so it can be passed to the event log as the
		// record of what is being deleted.
		EntityInstance entityInstance = getEntityInstanceMgr().getByUid(uid, hasAccessToDeletedEntities);
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.delete",
				entityInstance);
		eventLogManager.updateStatusToFailed(logUid);
		getEntityInstanceMgr().delete(uid, hasAccessToDeletedEntities);
		eventLogManager.updateStatusToSucceeded(logUid);
	}
	
	@POST
	@Path("{uid: [^/]+}/undelete")
	public void unDelete(@Context HttpServletRequest requestContext, @PathParam("uid") String uid)
			throws AccessDeniedException, EntityTypeNotFoundException, EntityObjectNotFoundException {
		checkServiceDisabled();
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// Undelete is guarded by the delete_ feature, so any caller allowed to delete is also
		// allowed to undelete.
		checkEntityTypeAccess("delete_");
		EntityInstance entityInstance = getEntityInstanceMgr().getByUid(uid, hasAccessToDeletedEntities);
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.undelete", entityInstance);
		eventLogManager.updateStatusToFailed(logUid);
		getEntityInstanceMgr().undelete(uid, hasAccessToDeletedEntities);
		eventLogManager.updateStatusToSucceeded(logUid);
	}

}
