/*
 * Exposes REST endpoints under /entity_ir_search: searching one type's instances, counting matches
 * per entity type, rebuilding the whole index, fetching one raw index document and re-indexing a
 * single instance. Each endpoint first checks its own permission. It then answers 406 with a
 * translated "server down" message when getClusterState() is false. The two search endpoints skip
 * that refusal when fake search is enabled and answer from the entity managers instead of the
 * search engine. Both search endpoints create an event log entry, mark it failed at once, and
 * switch it to succeeded only just before a successful return, so any exception leaves it failed.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.api;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wordnik.swagger.annotations.ApiOperation;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.dto.UI_MetadataDTO;
import ir.galnemex.commons.api.pagination.PaginationParameters;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.api.service.search.SearchParameters;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.EntityInstanceIRSearcher;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SingleSearchTypeMapping;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query.IRSearchQuery;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query.IRSearchQueryConvertor;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query.IRSearchQueryDTO;
import ir.galnemex.commons.cm.aspect.ir_searchable.util.IRSearchIndexer;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("deprecation")
@Path("/entity_ir_search")
public class EntityInstanceIRSearchServices extends AbstractJsonService {

	@Autowired
	MessageTranslator messageTranslator;

	@Autowired
	EntityInstanceIRSearcher entityInstanceIRSearcher_instance;

	@Autowired
	protected EventLogManager eventLogManager;

	@Autowired
	IRSearchIndexer IndexerUtils_instance;

	@Autowired
	protected CmAccessCheckerInterface cmAccessChecker;

	private static final transient Logger _logger = Logger.getLogger(EntityInstanceIRSearchServices.class);

	protected Logger getLogger() {
		return _logger;
	}

	// Properties
	private static Boolean fakeSearch = null;

	/**
	 * Reads the elasticSearch.fakeSearch property on first use, defaulting to false, and caches it
	 * in a static field shared by every instance of this service. Later property changes are
	 * therefore not seen.
	 */
	private boolean isFakeSearchEnabled() {
		if (fakeSearch == null) {
			fakeSearch = ApplicationContextProvider.getPropertyAsBoolean("elasticSearch.fakeSearch", false);
		}
		return fakeSearch;
	}

	/**
	 * Searches in EntityInstances.
	 *
	 * @param entityTypeKey
	 *            Key of EntityType
	 * @param showDeleted
	 *            If true shows deleted EntityInstances as well
	 * @param searchParameters
	 *            Contains filtering, ordering, and pagination values
	 * @return List of EntityInstances
	 */
	@GET
	@Path("/instances")
	@ApiOperation("Search in entityInstances")
	public TabularCollectionDTO<EntityInstance> search(
		@QueryParam("entity_type_key") String entityTypeKey,
		@DefaultValue("false") @QueryParam("show_deleted") boolean showDeleted,
		@BeanParam SearchParameters searchParameters
	) throws EntityObjectNotFoundException,
		EntityTypeNotFoundException,
		AccessDeniedException {
		// Permission is checked before the cluster state, so an unauthorized caller gets the
		// access error even while the search server is down.
		cmAccessChecker.checkAccess("IR_SEARCH_ENTITY_INSTANCES");

		// The cluster-down refusal applies only when fake search is off. With fake search on, the
		// request proceeds even if the cluster is unreachable.
		if (!entityInstanceIRSearcher_instance.getClusterState() && !isFakeSearchEnabled()) {
			throw new ResponseException(
				Response
					.status(Response.Status.NOT_ACCEPTABLE)
					.entity(
						UI_MetadataDTO.createWith_i18n(
							"cm.aspects.ir_searchable.serverDown",
							UI_MetadataDTO.MessageDTO.MessageType.ERROR,
							messageTranslator
						)
					).build()
			);
		}

		PaginationParameters paginationParameters = searchParameters.getPaginationParameters();
		long listStart = paginationParameters.getValidStart();
		// The default of 10 and the maximum of 50 come from the overridable methods below, so a
		// subclass can change page sizes without touching this method.
		int listLength = paginationParameters.getValidLength(getDefaultListLength(), getMaxListLength());
		String extent = searchParameters.getExtent();
		IRSearchQueryDTO searchQueryDto = searchParameters.extractBody(IRSearchQueryDTO.class);
		String logUid = null;
		// The details record which type was searched and the query text, so a stored log entry can
		// be matched to its request.
		ObjectNode details = JacksonUtils.createEmptyObjectNode()
				.put("entityTypeKey", entityTypeKey)
				.put("query", searchQueryDto.toString());
		if(eventLogManager!=null) {
			logUid = eventLogManager.addEventLog(Level.INFO, "entity.search.instances", details);
			// Marking the entry failed right after creating it means any exception thrown below,
			// including the 400 responses, leaves it failed without extra handling.
			eventLogManager.updateStatusToFailed(logUid);
		} else {
			getLogger().warn("eventLogManager is null so dont add log for search");
		}
		// The type is resolved before conversion because createSearchQuery needs the EntityType to
		// interpret the query against that type.
		EntityType entityType = EntityTypeMgr.getInstance().getExistingByKey(entityTypeKey);
		if (getLogger().isTraceEnabled()) {
			getLogger().trace("getList pagination: " + paginationParameters + ", " +
				"extent: " + extent + ", " +
				"searchQueryDto: " + searchQueryDto);
		}
		// Conversion runs even in fake mode, so a malformed query DTO is rejected with 400 in both
		// modes.
		IRSearchQuery searchQuery = createSearchQuery(searchQueryDto, entityType, showDeleted);

		if (getLogger().isTraceEnabled()) {
			getLogger().trace("getListAndTotalCount " +
				" listStart: " + listStart + ", " +
				"listLength: " + listLength + ", " +
				"searchQuery: " + searchQuery);
		}
		// In fake mode the converted query is ignored, and the result is a plain page of stored
		// instances of the type. For example, start 20 and length 10 returns stored items 20 to 29
		// and the type's total count.
		if (isFakeSearchEnabled()) {
			getLogger().info("Fake search in entityInstances...");
			ListAndTotalCount<EntityInstance> dtoItems = EntityInstanceMgrProvider
				.getMgr(entityTypeKey)
				.getList(extent, showDeleted, (int) listStart, listLength, null);
			TabularCollectionDTO<EntityInstance> out = new SimpleTabularCollectionDTO<>(
				dtoItems.getItems(),
				dtoItems.getTotalCount(),
				null
			);
			if (logUid != null) {
				eventLogManager.updateStatusToSucceeded(logUid);
			}
			return out;
		}
		try {
			// listStart is narrowed from long to int, both here and in the fake path, because the
			// downstream calls take an int offset.
			TabularCollectionDTO<EntityInstance> out = searchQuery.getResultEntityInstances((int)listStart, listLength, extent);
			if (logUid != null) {
				eventLogManager.updateStatusToSucceeded(logUid);
			}
			return out;
		} catch (InvalidSearchQueryException | AccessDeniedException e) {
			throw new ResponseException(
				Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build()
			);
		}
	}

	/**
	 * Upper bound handed to PaginationParameters.getValidLength for every list call in this
	 * service.
	 */
	protected int getMaxListLength() {
		return 50;
	}

	/**
	 * Length handed to PaginationParameters.getValidLength as the default when the request gives
	 * none.
	 */
	protected int getDefaultListLength() {
		return 10;
	}

	/**
	 * Callers pass show_deleted as hasAccessToDeleted. searchIntypes passes a null entity type, so
	 * the query is converted without being tied to one type. A conversion failure is logged at
	 * info level and returned to the client as 400 with its message.
	 */
	protected IRSearchQuery createSearchQuery(IRSearchQueryDTO searchQueryDto, EntityType entityType, boolean hasAccessToDeleted) {
		try {
			return IRSearchQueryConvertor.convert(searchQueryDto, entityType, hasAccessToDeleted);
		} catch (InvalidSearchQueryDtoException e) {
			getLogger().info("Ui send bad searchQueryDTO", e);
			throw new ResponseException(
				Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build()
			);
		}
	}

	/**
	 * Searches in EntityTypes.
	 *
	 * @param showDeleted      If true shows deleted EntityInstances as well
	 * @param searchParameters Contains filtering, ordering, and pagination values
	 * @return List of SingleSearchTypeMapping
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("/entity_type")
	@ApiOperation("Search in EntityType")
	public TabularCollectionDTO<SingleSearchTypeMapping> searchIntypes(
		@DefaultValue("false") @QueryParam("show_deleted") boolean showDeleted,
		@BeanParam SearchParameters searchParameters
	) throws EntityObjectNotFoundException,
		EntityTypeNotFoundException,
		AccessDeniedException {
		// This endpoint uses a permission separate from instance search, so a user may be allowed
		// one search kind but not the other.
		cmAccessChecker.checkAccess("IR_SEARCH_ENTITY_TYPES");

		if (!entityInstanceIRSearcher_instance.getClusterState() && !isFakeSearchEnabled()) {
			throw new ResponseException(
				Response
					.status(Response.Status.NOT_ACCEPTABLE)
					.entity(
						UI_MetadataDTO.createWith_i18n(
							"cm.aspects.ir_searchable.serverDown",
							UI_MetadataDTO.MessageDTO.MessageType.ERROR,
							messageTranslator
						)
					).build()
			);
		}

		PaginationParameters paginationParameters = searchParameters.getPaginationParameters();
		String extent = searchParameters.getExtent();
		IRSearchQueryDTO searchQueryDto = searchParameters.extractBody(IRSearchQueryDTO.class);
		String logUid = null;
		ObjectNode details = JacksonUtils.createEmptyObjectNode()
				.put("query", searchQueryDto.toString());		
		if(eventLogManager!=null) {
			logUid = eventLogManager.addEventLog(Level.INFO, "entity.search.instances", details);
			eventLogManager.updateStatusToFailed(logUid);
		} else {
			getLogger().warn("eventLogManager is null so dont add log for search");
		}
		if (getLogger().isTraceEnabled()) {
			getLogger().trace("getList pagination: " + paginationParameters + ", " +
				"extent: " + extent + ", " +
				"searchQueryDto: " + searchQueryDto);
		}
		long listStart = paginationParameters.getValidStart();
		int listLength = paginationParameters.getValidLength(getDefaultListLength(), getMaxListLength());

		// A null entity type makes the query span all entity types rather than one.
		IRSearchQuery searchQuery = createSearchQuery(searchQueryDto, null, showDeleted);
		if (getLogger().isTraceEnabled()) {
			getLogger().trace("getListAndTotalCount " +
				" listStart: " + listStart + ", " +
				"listLength: " + listLength + ", " +
				"searchQuery: " + searchQuery);
		}
		// The fake path counts stored instances of every type and keeps only types with at least
		// one, ignoring the query. For example, types A with 3 and B with 0 give the single row
		// (A, 3) and a total of 1.
		if (isFakeSearchEnabled()) {
			getLogger().info("Fake search in entityTypes...");
			ArrayList<SingleSearchTypeMapping> out = new ArrayList<>();
			for (EntityType enType : EntityTypeMgr.getInstance().list()) {
				long totalCount = EntityInstanceMgrProvider
					.getMgr(enType.getKey())
					.count(showDeleted);
				if (totalCount > 0) {
					out.add(new SingleSearchTypeMapping(enType.getKey(), Long.valueOf(totalCount)));
				}
			}
			// The total is the number of types listed, not the number of instances.
			TabularCollectionDTO<SingleSearchTypeMapping> output = new SimpleTabularCollectionDTO<>(
				out,
				out.size(),
				null
			);
			if (logUid != null) {
				eventLogManager.updateStatusToSucceeded(logUid);
			}
			return output;
		}
		try {
			// Per-type match counts come straight from the search engine; the pagination values
			// computed above are not passed here.
			TabularCollectionDTO<SingleSearchTypeMapping> output =  searchQuery.getEntityTypeCount();
			if (logUid != null) {
				eventLogManager.updateStatusToSucceeded(logUid);
			}
			return output;
		} catch (InvalidSearchQueryException e) {
			throw new ResponseException(
				Response
					.status(Response.Status.BAD_REQUEST)
					.entity(e.getMessage())
					.build()
			);
		}
	}

	/**
	 * Deletes search index and reIndex
	 *
	 * @return Response
	 */
	@POST
	@Path("/reindex")
	@ApiOperation("Delete search index and reIndex")
	public Response reIndex() throws AccessDeniedException {
		cmAccessChecker.checkAccess("IR_SEARCH_RE_INDEX");

		// Unlike the search endpoints, re-indexing has no fake-mode bypass: the cluster must be
		// up.
		if (!entityInstanceIRSearcher_instance.getClusterState()) {
			throw new ResponseException(
				Response
					.status(Response.Status.NOT_ACCEPTABLE)
					.entity(
						UI_MetadataDTO.createWith_i18n(
							"cm.aspects.ir_searchable.serverDown",
							UI_MetadataDTO.MessageDTO.MessageType.ERROR,
							messageTranslator
						)
					).build()
			);
		}
		// Any failure during index reconstruction is logged and becomes 400 carrying the
		// exception message.
		try {
			entityInstanceIRSearcher_instance.reConstructSearchIndex();
		} catch (Exception e) {
			getLogger().error("Failed to reconstruct search index", e);
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
		// On success the response is 200 with a translated confirmation message.
		return Response.status(Response.Status.OK).entity(
			UI_MetadataDTO.createWith_i18n(
				"cm.aspects.ir_searchable.reindex.ok",
				UI_MetadataDTO.MessageDTO.MessageType.SUCCESS,
				messageTranslator
			)
		).build();
	}

	/**
	 * Gets raw document of elastic search
	 *
	 * @param entityTypeKey Key of EntityType
	 * @param uid           Uid of EntityInstance
	 * @return Raw document
	 */
	@SuppressWarnings("unchecked")
	@GET
	@Path("/raw_search_document")
	@ApiOperation("Get raw document of elastic search")
	public Map<String, Object> getSearchDocument(
		@QueryParam("entity_type_key") String entityTypeKey,
		@QueryParam("uid") String uid
	) throws EntityObjectNotFoundException,
		EntityTypeNotFoundException,
		AccessDeniedException {
		// Reading raw index data needs its own permission, separate from searching or re-indexing.
		cmAccessChecker.checkAccess("IR_SEARCH_SEE_RAW_DATA");

		if (!entityInstanceIRSearcher_instance.getClusterState()) {
			throw new ResponseException(
				Response
					.status(Response.Status.NOT_ACCEPTABLE)
					.entity(
						UI_MetadataDTO.createWith_i18n(
							"cm.aspects.ir_searchable.serverDown",
							UI_MetadataDTO.MessageDTO.MessageType.ERROR,
							messageTranslator
						)
					).build()
			);
		}
		// The searcher's map is returned to the client as-is.
		return entityInstanceIRSearcher_instance.getDocumentById(entityTypeKey, uid);
	}

	@POST
	@Path("/reindex_document")
	@ApiOperation("reIndex singleDocument")
	public Response reIndexSingleDocument(
		@QueryParam("entity_type_key") String entityTypeKey,
		@QueryParam("uid") String uid
	) throws EntityObjectNotFoundException,
		EntityTypeNotFoundException,
		AccessDeniedException {
		// Single-document re-indexing is governed by the same permission as the full rebuild.
		cmAccessChecker.checkAccess("IR_SEARCH_RE_INDEX");

		if (!entityInstanceIRSearcher_instance.getClusterState()) {
			throw new ResponseException(
				Response
					.status(Response.Status.NOT_ACCEPTABLE)
					.entity(
						UI_MetadataDTO.createWith_i18n(
							"cm.aspects.ir_searchable.serverDown",
							UI_MetadataDTO.MessageDTO.MessageType.ERROR,
							messageTranslator
						)
					).build()
			);
		}
		// Both lookups run outside the try block, so their declared exceptions propagate to the
		// caller instead of becoming the 406 below.
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
		EntityInstance entityInstance = EntityInstanceMgrProvider.getMgr(entityTypeKey).getByUid(uid, true);
		try {
			// The debug line uses the instance's extuid, which may differ from the uid query
			// parameter used for lookup.
			getLogger().debug("Try to manually reIndex entityInstance( uid:" + entityInstance.getExtuid() + ", entityType: " + entityType.getKey() + ")");
			IndexerUtils_instance.reIndexEntityInstance(entityType, entityInstance);
			return Response.status(Response.Status.OK).entity(
				UI_MetadataDTO.createWith_i18n(
					"cm.aspects.ir_searchable.reindex.ok",
					UI_MetadataDTO.MessageDTO.MessageType.SUCCESS,
					messageTranslator
				)
			).build();
		} catch (Exception e) {
			// Any re-indexing failure returns 406 with the exception message and is not logged.
			// The full rebuild, by contrast, logs and returns 400.
			return Response.status(Response.Status.NOT_ACCEPTABLE).entity(e.getMessage()).build();
		}
	}

}
