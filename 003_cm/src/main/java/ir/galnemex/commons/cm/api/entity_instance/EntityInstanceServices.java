/*
 * Serves a read-only REST search over the instances of one entity type, chosen by the path segment
 * bound to entityTypeKey. The search handler first answers not-found when the type's processed
 * schema disables the service, then checks read permission, turns the request body into a
 * SearchQuery using the type's field info, and asks that type's instance manager for one page plus
 * a total count. The entity type and the manager are looked up again from entityTypeKey each time
 * they are needed, so that field must be injected before any call. Deleted instances are included
 * only when the caller asks for them and the access checker grants the extra feature.
 */
package ir.galnemex.commons.cm.api.entity_instance;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.pagination.PaginationParameters;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.SearchQueryDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.api.service.search.SearchParameters;
import ir.galnemex.commons.cm.api.entity_type.EntityTypeFieldInfoContext;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity/{entityTypeKey:[^/]+}/")
public class EntityInstanceServices extends AbstractJsonService {

    private static final String PATH_PARAM_ENTITY_TYPE_KEY = "entityTypeKey";

    @Autowired
    private CmAccessCheckerInterface cmAccessChecker;
    @Autowired
    private EventLogManager eventLogManager;
    @Autowired
    private EntityTypeMgr entityTypeMgr;

    /**
     * Filled by JAX-RS for each request from the path segment; the class path pattern accepts any
     * non-empty text without a slash, so a key cannot contain '/'.
     */
    @PathParam(PATH_PARAM_ENTITY_TYPE_KEY)
    private String entityTypeKey;

    @GET
    @Path("search/")
    public TabularCollectionDTO<EntityInstance> search(@BeanParam SearchParameters searchParameters,
            @QueryParam("showDeleted") @DefaultValue(value = "false") boolean showDeleted) throws EntityTypeNotFoundException,
            AccessDeniedException, InvalidSearchQueryException, InvalidSearchQueryDtoException {
        // Runs before the access check, so a disabled type answers not-found even to callers
        // without read access, and an unknown key surfaces as EntityTypeNotFoundException.
        checkServiceDisabled();

        PaginationParameters paginationParameters = searchParameters.getPaginationParameters();

        // For key "invoice" this checks the features "read_invoice,allEntitiesManager".
        checkEntityTypeAccess("read_");

        // The request's extent and the resolved deleted-entities flag go to the manager, which
        // returns both the page items and the total count of matches.
        ListAndTotalCount<EntityInstance> listAndTotalCount =
                getEntityInstanceMgr().searchAndCallOutgoingInterceptors(getSearchQuery(searchParameters),
                        paginationParameters.getValidStart(), paginationParameters.getValidLength(10, -1),
                        searchParameters.getExtent(), shouldAccessToDeletedEntities(showDeleted));

        // The third constructor argument is passed as null.
        return new SimpleTabularCollectionDTO<>(listAndTotalCount.getItems(), listAndTotalCount.getTotalCount(), null);
    }

    private SearchQuery getSearchQuery(SearchParameters searchParameters) throws InvalidSearchQueryDtoException,
            EntityTypeNotFoundException {
        // A null parameter object is replaced by an empty one so extractBody can still be called
        // on it.
        searchParameters = searchParameters == null ? new SearchParameters() : searchParameters;
        SearchQuery searchQuery = SearchQueryConverter.convert(
                searchParameters.extractBody(SearchQueryDTO.class), new EntityTypeFieldInfoContext(getEntityType()));
        // When the converter yields null, an empty SearchQuery is used instead, so the manager
        // always receives a non-null query.
        if (searchQuery == null) {
            searchQuery = new SearchQuery();
        }
        return searchQuery;
    }

    private void checkEntityTypeAccess(final String accessType) throws AccessDeniedException {
        // Feature names form one comma-separated string; accessType is joined directly to the key,
        // so callers include the trailing underscore themselves.
        String featureNames = accessType + entityTypeKey + "," + "allEntitiesManager";
        cmAccessChecker.checkAccess(featureNames);
    }

    private void checkServiceDisabled() throws EntityTypeNotFoundException {
        if (getEntityType().getProcessedEntitySchema().isServiceDisabled())
            throw ResponseException.createWithStatus_NotFound("Service is disabled");
    }

    private EntityType getEntityType() throws EntityTypeNotFoundException {
        return entityTypeMgr.getExistingByKey(entityTypeKey);
    }

    private EntityInstanceMgr getEntityInstanceMgr() throws EntityTypeNotFoundException {
        return EntityInstanceMgrProvider.getMgr(entityTypeKey);
    }

    /**
     * Returns true only when showDeleted is true and the caller holds the feature; asking for
     * deleted entities without it falls back to false instead of failing. Because &&
     * short-circuits, the checker is not consulted when showDeleted is false.
     */
    private boolean shouldAccessToDeletedEntities(boolean showDeleted) {
        boolean shouldAccessToDeletedEntities = false;
        if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities"))
            shouldAccessToDeletedEntities = true;
        return shouldAccessToDeletedEntities;
    }
}
