/*
 * Serves a paged list of the entity instances of one type that are linked to one topic, with both
 * the type key and the topic uid taken from the request path. getListByTopic first calls
 * checkServiceDisabled, which looks up the entity type through entityTypeMgr and rejects it if its
 * service is disabled or it lacks the "topicable" aspect. It then decides whether deleted entities
 * are visible, checks read permission and builds an optional ordering. Finally it hands everything
 * to the topic-related instance manager and wraps the returned page and total count in a tabular
 * DTO.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.model.logic.EntityInstanceMgr_TopicRelated;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.order.SimpleOrderEntry;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The ".+" pattern lets the entity type key span several path segments, and the trailing slash is
 * optional.
 */
@Path("/entity/{entityTypeKey:.+}/topic/{topicUid}{slash: /?}")
public class EntityInstanceServices_TopicRelated extends AbstractJsonService {

	/*
	 * Dependencies
	 */

	@Autowired
	protected CmAccessCheckerInterface cmAccessChecker;
	@Autowired
	private EntityInstanceMgr_TopicRelated entityInstanceMgr_TopicRelated;
	@Autowired
	private EntityTypeMgr entityTypeMgr;

	/*
	 * Fields
	 */

	@PathParam("entityTypeKey")
	protected String entityTypeKey;

	@PathParam("topicUid")
	protected String topicUid;

	/*
	 * Methods
	 */

	protected void checkServiceDisabled() throws EntityTypeNotFoundException {
		// The disabled check runs before the aspect check, so a disabled type gets 404 even when
		// it is also not topicable; each getEntityType call does its own lookup by key.
		if (getEntityType().getProcessedEntitySchema().isServiceDisabled()) {
			throw ResponseException.createWithStatus_NotFound("Service is disabled");
		} else if (!getEntityType().hasAspect("topicable")) {
			throw ResponseException.createWithStatus_BadRequest("Topic is disabled for the selected entity type.");
		}
	}

	/**
	 * Any EntityTypeNotFoundException from the lookup is not caught here and reaches the
	 * endpoint's caller.
	 */
	private EntityType getEntityType() throws EntityTypeNotFoundException {
		return entityTypeMgr.getExistingByKey(entityTypeKey);
	}

	protected boolean shouldAccessToDeletedEntities(boolean showDeleted) {
		boolean shouldAccessToDeletedEntities = false;
		// Deleted entities are included only when the caller both asks for them and holds the
		// permission; a caller without the permission gets no error, just the non-deleted list.
		if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			shouldAccessToDeletedEntities = true;
		}
		return shouldAccessToDeletedEntities;
	}

	@GET
	public TabularCollectionDTO<EntityInstance> getListByTopic(@DefaultValue("false") @QueryParam("showDeleted") boolean showDeleted, @DefaultValue("1") @QueryParam("startItemIndex") int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") int pageSize, @DefaultValue("full") @QueryParam("extent") String extent, @QueryParam("orderKey") String orderKey, @DefaultValue("asc") @QueryParam("orderDirection") String orderDirection)
			throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException {
		checkServiceDisabled();

		final boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(showDeleted);
		// @DefaultValue applies only when the parameter is absent, so a request with "?extent="
		// would pass an empty string; this maps it back to "full".
		if (StringUtils.isBlank(extent))
			extent = "full";
		// A blank topic uid is only rejected after checkServiceDisabled has run, so a disabled or
		// non-topicable type reports that error first.
		if (StringUtils.isNotBlank(topicUid)) {
			// For entityTypeKey "news" the checked feature string is
			// "read_news,allEntitiesManager".
			String featureName = "read".concat("_").concat(entityTypeKey) + ",allEntitiesManager";
			cmAccessChecker.checkAccess(featureName);

			OrderEntry orderEntry = null;
			// Without orderKey no ordering is passed and orderDirection is ignored.
			if (orderKey != null) {
				// Only the exact string "desc" yields false; "DESC", "asc" or any other value
				// yields true.
				boolean direction = !"desc".equals(orderDirection);
				orderEntry = new SimpleOrderEntry(orderKey, OrderDirection.valueOf(direction));
			}

			final ListAndTotalCount<EntityInstance> latc = entityInstanceMgr_TopicRelated.getByTopic(entityTypeKey, topicUid, extent, hasAccessToDeletedEntities, startItemIndex, pageSize, orderEntry);
			// The fields argument is null, so the response carries items and total count but no
			// field descriptions.
			return new SimpleTabularCollectionDTO<EntityInstance>(latc.getItems(), latc.getTotalCount(), null);
		} else
			throw ResponseException.createWithStatus_BadRequest("The topic uid is null");

	}

}
