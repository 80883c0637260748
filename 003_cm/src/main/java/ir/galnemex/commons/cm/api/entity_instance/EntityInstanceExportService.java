/*
 * Serves one entity instance, picked by entity type key and uid from the URL, as a downloadable
 * PDF, HTML, XLSX or DOCX report. All four endpoints follow the same sequence: reject the request
 * if the type's schema disables its service, require read access on the type, decide whether
 * deleted instances may be reached, then have the export manager render the bytes and wrap them in
 * an attachment response. The path parameters are injected into fields, so the helpers read
 * entityTypeKey and uid directly instead of taking them as arguments.
 */
package ir.galnemex.commons.cm.api.entity_instance;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.api.entity_instance.exception.ReportBuildingException;
import ir.galnemex.commons.cm.api.entity_instance.export.EntityInstanceExportManager;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity/{entityTypeKey:[^/]+}/export/{uid: [^/]+}")
public class EntityInstanceExportService extends AbstractJsonService {

	@Autowired
	protected CmContextInterface cmContext;

	@Autowired
	protected CmAccessCheckerInterface cmAccessChecker;

	@Autowired
	protected EntityInstanceExportManager exportManager;

	@Autowired
	protected EntityTypeMgr entityTypeMgr;

	/**
	 * The key is matched by [^/]+, so it is always a single path segment with no slash.
	 */
	@PathParam("entityTypeKey")
	protected String entityTypeKey;

	@PathParam("uid")
	protected String uid;

	/**
	 * The type is looked up on every call, so an unknown key fails here with
	 * EntityTypeNotFoundException before any access check runs. A disabled service answers as not
	 * found, not as forbidden.
	 */
	protected void checkServiceDisabled() throws EntityTypeNotFoundException {
		if (this.getEntityType().getProcessedEntitySchema().isServiceDisabled())
			throw ResponseException.createWithStatus_NotFound("Service is disabled");
	}

	/**
	 * getEntityType is called again inside each export, so one request resolves the type twice.
	 */
	private EntityType getEntityType() throws EntityTypeNotFoundException {
		return entityTypeMgr.getExistingByKey(entityTypeKey);
	}

	/**
	 * The feature string joins the prefix, the key and a second feature name with a comma, e.g.
	 * "read_" and key "invoice" give "read_invoice,allEntitiesManager".
	 */
	protected void checkEntityTypeAccess(String accessType) throws AccessDeniedException {
		String featureName = accessType + entityTypeKey + "," + "allEntitiesManager";
		cmAccessChecker.checkAccess(featureName);
	}

	/**
	 * The result is true only when the caller asked for deleted entities and also holds the
	 * "hasAccessToDeletedEntities" feature. A false showDeleted short-circuits, so the access
	 * checker is not called.
	 */
	protected boolean shouldAccessToDeletedEntities(boolean showDeleted) {
		boolean shouldAccessToDeletedEntities = false;
		if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities"))
			shouldAccessToDeletedEntities = true;
		return shouldAccessToDeletedEntities;
	}

	@GET
	@Path("/pdf")
	@Produces("application/pdf")
	public Response exportToPdf() throws AccessDeniedException, EntityObjectNotFoundException,
			EntityTypeNotFoundException, IOException, ReportBuildingException {
		checkServiceDisabled();
		checkEntityTypeAccess("read_");
		// Passing true means the outcome depends only on the caller's permission for deleted
		// entities.
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// The whole report is built as a byte array in memory before the response is created.
		byte[] responseByteArray = exportManager.exportToPdf(getEntityType(), uid, hasAccessToDeletedEntities);
		ResponseBuilder response = Response.ok(responseByteArray);
		// The download name is always Report.pdf, whatever the entity type or uid.
		response.header("Content-Disposition", "attachment; filename=Report.pdf");
		return response.build();
	}

	@GET
	@Path("/html")
	@Produces("text/html")
	public Response exportToHtml() throws AccessDeniedException, EntityObjectNotFoundException,
			EntityTypeNotFoundException, IOException, ReportBuildingException {
		checkServiceDisabled();
		checkEntityTypeAccess("read_");
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// Same order of checks as the PDF export; only the renderer and the file extension differ.
		byte[] responseByteArray = exportManager.exportToHtml(getEntityType(), uid, hasAccessToDeletedEntities);

		ResponseBuilder response = Response.ok(responseByteArray);
		response.header("Content-Disposition", "attachment; filename=Report.html");
		return response.build();
	}

	@GET
	@Path("/xlsx")
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	public Response exportToXlsx()
			throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException, IOException, ReportBuildingException {
		checkServiceDisabled();
		checkEntityTypeAccess("read_");
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// Same order of checks as the PDF export; only the renderer and the file extension differ.
		byte[] responseByteArray = exportManager.exportToXlsx(getEntityType(), uid, hasAccessToDeletedEntities);
		ResponseBuilder response = Response.ok(responseByteArray);
		response.header("Content-Disposition", "attachment; filename=Report.xlsx");
		return response.build();
	}

	@GET
	@Path("/docx")
	@Produces("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
	public Response exportToDocx() throws AccessDeniedException, EntityObjectNotFoundException,
			FileNotFoundException, IOException, EntityTypeNotFoundException, ReportBuildingException {
		checkServiceDisabled();
		checkEntityTypeAccess("read_");
		boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
		// Same order of checks as the PDF export; only the renderer and the file extension differ.
		byte[] responseByteArray = exportManager.exportToDocx(getEntityType(), uid, hasAccessToDeletedEntities);
		ResponseBuilder response = Response.ok(responseByteArray);
		response.header("Content-Disposition", "attachment; filename=Report.docx");
		return response.build();
	}

}
