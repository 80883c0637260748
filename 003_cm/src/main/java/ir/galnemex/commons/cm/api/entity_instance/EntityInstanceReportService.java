/*
 * Exposes dashboard report endpoints and a raw query endpoint over entity data, each guarded by a
 * named access feature that is checked before any work is done. The count, search-query and
 * not-indexed reports return JSON built by the report manager. The entity query endpoint resolves
 * an entity type, records the query in the event log, runs it through the report manager and
 * returns the manager's string output.
 */
package ir.galnemex.commons.cm.api.entity_instance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceReportMgr;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/report/")
public class EntityInstanceReportService extends AbstractJsonService {

	@Autowired
	private EntityInstanceReportMgr entityInstanceReportMgr;

	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;

	@Autowired
	private EventLogManager eventLogManager;

	/**
	 * The result is true only when showDeleted is set and the caller holds
	 * "hasAccessToDeletedEntities". A false flag skips the permission lookup.
	 */
	protected boolean shouldAccessToDeletedEntities(boolean showDeleted) {
		boolean shouldAccessToDeletedEntities = false;
		if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities"))
			shouldAccessToDeletedEntities = true;
		return shouldAccessToDeletedEntities;
	}

	/**
	 * Here showDeleted defaults to true, unlike the items list, so deleted instances are included
	 * whenever the caller holds the deleted-entities permission.
	 */
	@GET
	@Path("/entityType/count")
	public JsonNode entityTypes(@DefaultValue("true") @QueryParam("showDeleted") boolean showDeleted)
			throws AccessDeniedException, JsonProcessingException, IOException {
		cmAccessChecker.checkAccess("see_analytic_dashboard_page");
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(showDeleted);
		return entityInstanceReportMgr.getEntityTypeCountReports(hasAccessToDeletedEntities);
	}

	@GET
	@Path("/searchQuery")
	public JsonNode searchQuery() throws JsonProcessingException, IOException, AccessDeniedException {
		cmAccessChecker.checkAccess("see_analytic_dashboard_page");
		return entityInstanceReportMgr.getSearchQueryReport();
	}

	@GET
	@Path("/notIndexed")
	public JsonNode getEntityNotIndexedReport() throws JsonProcessingException, IOException, AccessDeniedException {
		// The not-indexed report uses the systematic dashboard feature, not the analytic one used
		// by the other two reports.
		cmAccessChecker.checkAccess("see_systematic_dashboard_page");
		return entityInstanceReportMgr.getEntityNotIndexedReport();
	}

	@POST
	@Path("/entity_query/{entityTypeKey:[^/]+}")
	public String execeuteEntityQuery(@PathParam("entityTypeKey") String entityTypeKey, String query)
			throws AccessDeniedException {
		// The access check runs before any input validation, so a caller without
		// DB_FULL_REPORT_ACCESS is denied even when the request is malformed.
		cmAccessChecker.checkAccess("DB_FULL_REPORT_ACCESS");
		// The type comes from the static EntityTypeMgr singleton through getByKey, which can
		// return null; that case is handled at the check below.
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
		if (query == null) {
			throw ResponseException.createWithStatus_BadRequest("The query must not be null");
		}
		if (StringUtils.isBlank(entityTypeKey)) {
			throw ResponseException.createWithStatus_BadRequest("The entityTypeKey must not be null");
		}
		if (entityType == null) {
			throw ResponseException.createWithStatus_NotFound("The EntityType not found");
		}
		// The log details record the type key and the raw query text, so each executed query is
		// traceable in the event log.
		ObjectNode details = JacksonUtils.createEmptyObjectNode()
				.put("entityTypeKey", entityTypeKey).put("query", query.toString());
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.db_query", details);
		// The entry is marked failed before the query runs. If executeRawQuery throws, the entry
		// stays failed, and only a normal return reaches the succeeded update.
		eventLogManager.updateStatusToFailed(logUid);
		String out = entityInstanceReportMgr.executeRawQuery(entityType, query);
		eventLogManager.updateStatusToSucceeded(logUid);
		return out;
	}

}
