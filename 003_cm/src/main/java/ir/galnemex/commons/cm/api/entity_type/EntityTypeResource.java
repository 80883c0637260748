/*
 * Provides the REST resource for entity types: a paged listing, lookup by key, creation, editing,
 * duplication, icon download and a delete endpoint. Each public endpoint first calls the injected
 * access checker with its own permission name, then works through the EntityTypeMgr singleton. Add
 * and edit follow the same sequence: they validate the input, copy the DTO onto the entity,
 * replace temporary file references for the docx export template and the icon with persisted
 * files, save the entity, and reload the DTO from it. Add, edit and delete record an event log
 * entry that is marked failed at once, so it only ends up succeeded if every later step completes.
 */
package ir.galnemex.commons.cm.api.entity_type;

import static java.lang.Boolean.FALSE;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;

import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.DtoUtil;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.dto.UI_MetadataDTO;
import ir.galnemex.commons.api.dto.UI_MetadataDTO.MessageDTO.MessageType;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.api.entity_type.dto.DuplicateEntityTypeDto;
import ir.galnemex.commons.cm.api.entity_type.dto.EntityTypeFullDTO;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.InvalidEntitySchemaException;
import ir.galnemex.commons.cm.model.entity_type.dto.EntityTypeLightDTO;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.InvalidEntityModificationException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The trailing template lets the collection be reached both with and without a final slash.
 */
@Path("/entity_type/items{slash: /?}")
public class EntityTypeResource extends AbstractJsonService {

	/**
	 * The ".+" pattern can cross slashes, so a key may itself contain "/". Requests ending in
	 * "/copy" or "/icon" match both this template and the suffixed ones, and JAX-RS chooses the
	 * template with more literal characters.
	 */
	private static final String PATH_PARAM_PART_ENTITY_KEY = "{entity_key: .+}";

	private static final String PATH_PARAM_KEY = "entity_key";

	public static final transient Logger logger = Logger.getLogger(EntityTypeResource.class);

	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;

	@Autowired
	private CmContextInterface cmContext;

	@Autowired
	private MessageTranslator messageTranslator;

	/**
	 * Used by add, edit and delete. Duplicate logs through EventLogManager.getInstance() instead.
	 */
	@Autowired
	private EventLogManager eventLogManager;

	@GET
	@ApiOperation(value = "Returns a list of entity types sorted by id", response = TabularCollectionDTO.class)
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public TabularCollectionDTO<EntityTypeLightDTO> getList(
			@DefaultValue("1") @QueryParam("startItemIndex") final int startItemIndex,
			@DefaultValue("10") @QueryParam("pageSize") final int pageSize,
			@QueryParam("name") final String name)
			throws AccessDeniedException {
		// The permission check runs once here, when the result object is created. The getters of
		// the anonymous result query the manager later, when they are called.
		cmAccessChecker.checkAccess("entity_type_read");

		// Its getters are evaluated on demand, and each call runs a fresh query. The captured
		// parameters are final because the anonymous class reads them.
		return new TabularCollectionDTO<EntityTypeLightDTO>() {

			@Override
			public Collection<AbstractFieldInfoDTO<?>> getFields() {
				return null;
			}

			@Override
			public Collection<EntityTypeLightDTO> getItems() {
				List<EntityType> list;
				// Only a missing name selects the unfiltered query. An empty string is still
				// passed to the filtered overloads.
				if (name == null) {
					// startItemIndex is 1-based and the manager takes a 0-based offset. With the
					// defaults 1 and 10, this calls pageList(0, 10), which means the first ten
					// rows.
					list = EntityTypeMgr
							.getInstance().pageList(startItemIndex - 1, pageSize);
				}
				else {
					list = EntityTypeMgr
							.getInstance()
							.pageList(startItemIndex - 1, pageSize, name);
				}
				return DtoUtil.convertCollection(list,
						EntityTypeLightDTO.class);
			}

			@Override
			public long getTotalCount() {
				// The same null test as in getItems is used here, so the total counts the same
				// filtered set that the pages come from.
				if (name == null) {
					return EntityTypeMgr.getInstance().countAll();
				}
				else {
					return EntityTypeMgr.getInstance().countAll(name);
				}
			}
		};
	}

	@GET
	@Path(PATH_PARAM_PART_ENTITY_KEY)
	@ApiOperation("Returns a entity type information and schema")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public EntityTypeFullDTO getInfo(
			@PathParam(PATH_PARAM_KEY) String key,
			@DefaultValue("false") @QueryParam("raw") boolean rawSchema)
			throws AccessDeniedException {
		cmAccessChecker.checkAccess("entity_type_read");

		EntityType entityType = EntityTypeMgr.getInstance()
				.getByKey(key);
		// A missing key becomes a Not Found response, so an unknown key never reaches the DTO
		// constructor.
		if (entityType == null) {
			throw ResponseException.createWithStatus_NotFound("EntityType with key = " + key + " not found");
		}

		return new EntityTypeFullDTO(entityType, rawSchema);
	}

	@POST
	@ApiOperation(value = "Adds a new entity type")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public EntityTypeFullDTO add(EntityTypeFullDTO dto) throws Exception {
		// Only InvalidEntityModificationException is turned into Bad Request here. A
		// ResponseException thrown by validate_add already carries its own status and propagates
		// unchanged.
		try {
			cmAccessChecker.checkAccess("entity_type_add");

			// Validation runs before createNew and before logging, so a rejected request creates
			// no entity and leaves no log entry.
			validate_add(dto);

			EntityType entityType = EntityTypeMgr.getInstance().createNew();

			String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.type.create", entityType);
			eventLogManager.updateStatusToFailed(logUid);

			// Values come from the DTO only through saveTo, so the file references below are read
			// back from the entity, not from the DTO.
			dto.saveTo(entityType);

			// A non-blank value is treated as a temporary file reference. It is replaced by the
			// hash code string of the persisted file, and that string is what gets stored.
			String tempFileReference = entityType.getDocxExportTemplate();
			if (StringUtils.isNotBlank(tempFileReference)) {
				CmFileInterface persistedFile = cmContext.persistTempFile(tempFileReference);
				entityType.setDocxExportTemplate(persistedFile.getHashCodeString());
			}

			String icon = entityType.getIcon();
			if (StringUtils.isNotBlank(icon)) {
				CmFileInterface persistedIcon = cmContext.persistTempFile(icon);
				entityType.setIcon(persistedIcon.getHashCodeString());
			}

			EntityTypeMgr.getInstance().add(entityType);
			// The DTO is reloaded from the saved entity, so the response shows the stored values,
			// including the persisted file hash codes.
			dto.loadFrom(entityType, true);

			eventLogManager.updateStatusToSucceeded(logUid);
			return dto;
		} catch (InvalidEntityModificationException e) {
			logger.debug("", e);
			throw ResponseException.createWithStatus_BadRequest(e);
		}

	}

	/**
	 * Checks run in a fixed order and stop at the first failure. Blank key, blank name, existing
	 * key and existing name produce a 406 response with a translated message. A null DTO or a
	 * blank schema throws InvalidEntityModificationException, which add turns into 400. For
	 * example, a request with a blank key and a blank schema reports only the key error.
	 */
	private void validate_add(EntityTypeFullDTO dto) {
		if (dto == null) {
			throw new InvalidEntityModificationException("The dto is null");
		}
		if (StringUtils.isBlank(dto.getKey())) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.keyIsBlank",
									MessageType.ERROR, messageTranslator))
							.build());
		}
		if (StringUtils.isBlank(dto.getName())) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.nameIsBlank",
									MessageType.ERROR, messageTranslator))
							.build());
		}
		if (StringUtils.isBlank(dto.getSchema())) {
			throw new InvalidEntityModificationException("Schema is empty");
		}
		// Keys and names must both be unique. Each one is checked with its own lookup, key first.
		if (EntityTypeMgr.getInstance().getByKey(dto.getKey()) != null) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.keyExist",
									MessageType.ERROR, messageTranslator))
							.build());
		}
		if (EntityTypeMgr.getInstance().getByName(dto.getName()) != null) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.nameExist",
									MessageType.ERROR, messageTranslator))
							.build());
		}

	}

	@POST
	@Path(PATH_PARAM_PART_ENTITY_KEY)
	@ApiOperation(value = "Edits an existing entity type")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public EntityTypeFullDTO edit(
			@PathParam(PATH_PARAM_KEY) String key,
			EntityTypeFullDTO dto) throws AccessDeniedException {
		// This catch covers EntityModificationException. It also covers
		// UploadedFileNotFoundException, which is answered as Bad Request with only its message
		// and is not logged.
		try {
			cmAccessChecker.checkAccess("entity_type_edit");

			EntityType entityType = EntityTypeMgr.getInstance().getByKey(key);

			if (entityType == null) {
				throw ResponseException.createWithStatus_NotFound("EntityType with key = " + key + " not found");
			}

			// Unlike add, the log entry is created before validation, so a rejected edit still
			// leaves an entry in failed status.
			String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.type.update", entityType);
			eventLogManager.updateStatusToFailed(logUid);

			// Validation runs against the key from the path, after the 404 check, so validate_edit
			// can assume the entity type exists.
			validate_edit(key, dto);
			dto.saveTo(entityType);

			// The template is read after saveTo, so it is the value that came from the DTO.
			String docxExportTemplate = entityType.getDocxExportTemplate();

			// keep the key from the path; it must not change on edit
			entityType.setKey(key);

			// The emptiness test here is isNotEmpty, while the icon below uses isNotBlank, as add
			// does for both.
			if (StringUtils.isNotEmpty(docxExportTemplate)) {
				CmFileInterface persistedDocxExportTemplate = cmContext.persistTempFile(docxExportTemplate);
				entityType.setDocxExportTemplate(persistedDocxExportTemplate.getHashCodeString());
			}

			String icon = entityType.getIcon();
			if (StringUtils.isNotBlank(icon)) {
				CmFileInterface persistedIcon = cmContext.persistTempFile(icon);
				entityType.setIcon(persistedIcon.getHashCodeString());
			}

			EntityTypeMgr.getInstance().update(entityType);

			// The DTO is refreshed from the updated entity, so the response shows the path key and
			// the persisted file hash codes.
			dto.loadFrom(entityType, true);

			eventLogManager.updateStatusToSucceeded(logUid);
			return dto;
		} catch (EntityModificationException e) {
			logger.debug("", e);
			throw ResponseException.createWithStatus_BadRequest(e);
		} catch (UploadedFileNotFoundException e) {
			throw ResponseException.createWithStatus_BadRequest(e.getMessage());
		}

	}

	/**
	 * Rejects a DTO whose key-modified flag is set. It checks name uniqueness only when the name
	 * differs from the stored one, so an edit that keeps the same name does not conflict with
	 * itself. For example, saving "Invoice" as "Invoice" skips the name lookup, while renaming it
	 * to an existing "Order" is rejected with 406.
	 */
	private void validate_edit(String key, EntityTypeFullDTO dto) {
		if (dto == null) {
			throw new InvalidEntityModificationException("The dto is null");
		}
		if (dto.is__key_modified()) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.keyCannotModify",
									MessageType.ERROR, messageTranslator))
							.build());
		}
		if (StringUtils.isBlank(dto.getName())) {
			throw new ResponseException(
					Response.status(NOT_ACCEPTABLE)
							.entity(UI_MetadataDTO.createWith_i18n(
									"entityType.validation.nameIsBlank",
									MessageType.ERROR, messageTranslator))
							.build());
		}

		// The entity type is fetched again by key. The caller has already confirmed that this key
		// exists.
		EntityType oldEntityType = EntityTypeMgr.getInstance().getByKey(key);
		if (!oldEntityType.getName().equals(dto.getName())) {
			if (EntityTypeMgr.getInstance().getByName(dto.getName()) != null) {
				throw new ResponseException(
						Response.status(NOT_ACCEPTABLE)
								.entity(UI_MetadataDTO.createWith_i18n(
										"entityType.validation.nameExist",
										MessageType.ERROR, messageTranslator))
								.build());
			}
		}
		// The schema check comes last, so a name error is reported before an empty schema.
		if (StringUtils.isBlank(dto.getSchema())) {
			throw new InvalidEntityModificationException("Schema is empty");
		}

	}

	@DELETE
	@Path(PATH_PARAM_PART_ENTITY_KEY)
	@ApiOperation(value = "Deletes an existing entity type."
			+ " Not impelemented."
			+ " Entity type deletion is very risky and can only done using command line")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, message = "OK, with no response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public void delete(@PathParam(PATH_PARAM_KEY) String key)
			throws AccessDeniedException {
		cmAccessChecker.checkAccess("entity_type_delete");

		EntityType entityType = EntityTypeMgr.getInstance().getByKey(key);
		if (entityType == null) {
			throw ResponseException.createWithStatus_NotFound("EntityType with key = " + key + " not found");
		}

		// The entry stays in failed status, because nothing after this point marks it succeeded
		// before the method throws.
		String logUid = eventLogManager.addEventLog(Level.INFO, "dynamicEntity.type.delete", entityType);
		eventLogManager.updateStatusToFailed(logUid);

		throw new NotImplementedException("deleting entity type by service is a dangerous game. Don't do that!");
	}

	@POST
	@Path(PATH_PARAM_PART_ENTITY_KEY + "/copy")
	@ApiOperation(value = "duplicate an existing entity type")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	public EntityTypeFullDTO duplicate(
			@PathParam(PATH_PARAM_KEY) String sourceEntityTypeKey,
			DuplicateEntityTypeDto dto
			) throws AccessDeniedException, InvalidEntitySchemaException {
		cmAccessChecker.checkAccess("entity_type_copy");
		// All checks run before EntityTypeMgr.duplicate, so a failed check makes no copy.
		// validate_duplicate returns 404 for an unknown source and 400 if the new key or the new
		// name is already in use.
		validate_duplicate(sourceEntityTypeKey,
				dto.getNewEntityTypeKey(), dto.getNewEntityTypeName());
		EntityType duplicatedEntityType = EntityTypeMgr.getInstance()
				.duplicate(sourceEntityTypeKey, dto.getNewEntityTypeKey(),
						dto.getNewEntityTypeName());
		// The log entry is written only after the copy succeeds, and this path does not use the
		// failed/succeeded pair.
		EventLogManager.getInstance()
				.addEventLog("dynamicEntity.type.duplicate",
						duplicatedEntityType);
		// The response is built with the raw flag fixed to false, whatever the request contained.
		return new EntityTypeFullDTO(duplicatedEntityType, FALSE);
	}

	@GET
	@Path(PATH_PARAM_PART_ENTITY_KEY + "/icon")
	@ApiOperation(value = "get icon file in view mode")
	@ApiResponses(value = {
			@ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK, with some response content"),
			@ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Bad Request, for bad information sent to server"),
			@ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Forbidden, for accessing something not allowed"),
			@ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Not Found, for referring something which does not exist"),
			@ApiResponse(code = HttpURLConnection.HTTP_INTERNAL_ERROR, message = "Internal server error") })
	@Produces({ "image/png", "image/jpg", "application/json" })
	public Response getIcon(
			@PathParam(PATH_PARAM_KEY) String key)
			throws AccessDeniedException, EntityObjectNotFoundException {
		cmAccessChecker.checkAccess("entity_type_read");

		CmFileInterface icon_File = EntityTypeMgr.getInstance().getIcon(key);

		// A missing icon is reported by throwing EntityObjectNotFoundException with the key and
		// the label "EntityType.Icon".
		if (icon_File == null) {
			throw new EntityObjectNotFoundException(key, "EntityType.Icon");
		}

		// The whole icon content is wrapped in an in-memory stream. The inline Content-Disposition
		// tells clients to display the file rather than download it, under its stored file name.
		ResponseBuilder response = Response.ok(new ByteArrayInputStream(icon_File.getContent()));
		response.header("Content-Disposition", "inline;filename=\""
				+ icon_File.getName() + "\"");

		return response.build();
	}

	/**
	 * The source key must exist. The new key and the new name must both be unused. The checks run
	 * in that order and stop at the first failure.
	 */
	private void validate_duplicate(String sourceEntityTypeKey,
			String newEntityTypeKey, String newEntityTypeName) {
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(sourceEntityTypeKey);
		if (entityType == null) {
			throw ResponseException.createWithStatus_NotFound("EntityType with key = " + sourceEntityTypeKey + " not found");
		}
		entityType = EntityTypeMgr.getInstance().getByKey(newEntityTypeKey);
		if (entityType != null) {
			throw ResponseException.createWithStatus_BadRequest("EntityType with key = " + newEntityTypeKey + " exist ");
		}

		entityType = EntityTypeMgr.getInstance().getByName(newEntityTypeName);
		if (entityType != null) {
			throw ResponseException.createWithStatus_BadRequest("EntityType with name = " + newEntityTypeName + " exist ");
		}

	}

}
