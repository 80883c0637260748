/*
 * Generic list/search endpoint logic: the public entry takes request parameters, checks access,
 * turns the JSON body into a SearchQuery, asks the subclass for one page of entities plus a total
 * count, converts each entity to a DTO and wraps the page in a collection DTO. E is the entity
 * type and R the response type returned to the resource. The "extent" query value selects which
 * FieldInfoContext shapes both the per-item DTOs and the field-info metadata, so both are always
 * built from the same context. Conversion or query failures become bad-request ResponseExceptions
 * and a refused access check becomes a forbidden one.
 */
package ir.galnemex.commons.api.service.search;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.DtoUtil;
import ir.galnemex.commons.api.dto.LoaderDTO;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.SimpleUltraLightDTO;
import ir.galnemex.commons.api.field_info.FieldInfoContextProvider;
import ir.galnemex.commons.api.pagination.PaginationParameters;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.SearchQueryDTO;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.api.search.field.dto.FieldInfoDtoFactory;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.log4j.Logger;

public abstract class BaseAbstractSearchService<E, R> {

    private static final transient Logger _logger = Logger.getLogger(BaseAbstractSearchService.class);

    protected Logger getLogger() {
        return _logger;
    }

    /**
     * Upper bound and default page length handed to PaginationParameters.getValidLength; override
     * these getters to change paging limits.
     */
    protected int getMaxListLength() {
        return 50;
    }

    protected int getDefaultListLength() {
        return 10;
    }

    protected <D extends LoaderDTO<E>> D createLightDTO(FieldInfoContext<D> fieldInfoContext, E object) {
        return DtoUtil.createAndLoadDto(fieldInfoContext, object);
    }

    /**
     * Builds one DTO per entity in input order; an empty item list yields an empty DTO list.
     */
    protected <D extends LoaderDTO<E>> List<D> createDtoList(FieldInfoContext<D> fieldInfoContext, List<E> items) {
        List<D> llist = new ArrayList<D>();
        for (E obj : items) {
            llist.add(createLightDTO(fieldInfoContext, obj));
        }
        return llist;
    }

    /**
     * The cast to R is unchecked, so a subclass whose R is not a supertype of
     * SimpleTabularCollectionDTO must override this method.
     */
    protected <D> R createCollectionDTO(List<D> items, long totalCount, Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection) {
        return (R) new SimpleTabularCollectionDTO<D>(items, totalCount, fieldInfoCollection);
    }

    protected abstract MessageTranslator getMessageTranslator();

    /**
     * Subclasses fetch at most listLength entities starting at listStart plus the total match
     * count; throwing InvalidSearchQueryException makes getList answer with a bad request.
     */
    protected abstract ListAndTotalCount<E> getListAndTotalCount(long listStart, int listLength, SearchQuery searchQuery) throws InvalidSearchQueryException;

    protected String getBundlePrefix() {
        // Override this method if you need to use a bundle ID prefix
        return "";
    }

    protected boolean hasAccess(String extent, ContainerRequestContext request) {
        // Override this method if you need to perform access-checks
        return true;
    }

    protected void onForbiddenAccess(String extent, Object entity) {
        // Log, record,  ...
        getLogger().warn("!!! FORBIDDEN ACCESS TO SEARCH/LIST !!!"
                + "  given-extent: " + extent
                + ", given-entity: " + entity);
    }

    /**
     * The default null is passed unchanged to SearchQueryConverter.convert.
     */
    protected FieldInfoContext<?> getSearchFieldInfoContext() {
        // Override this method if you need to use a specific FieldInfoContext for
        // getting searchable fields.
        return null;
    }

    protected FieldInfoContext<? extends LoaderDTO<E>> getDefaultFieldInfoContext() {
        // The default: SimpleUltraLightDTO.FieldInfoContext
        return FieldInfoContextProvider.getFieldInfoContextInstance(SimpleUltraLightDTO.FieldInfoContext.class);
    }

    /**
     * Maps extent query values to DTO contexts; a repeated key replaces the earlier context.
     */
    private final Map<String, FieldInfoContext<? extends LoaderDTO<E>>> fieldInfoContextMap = new HashMap<>();

    protected Map<String, FieldInfoContext<? extends LoaderDTO<E>>> getFieldInfoContextMap() {
        return fieldInfoContextMap;
    }

    /**
     * A null extent (no query parameter) also finds no entry here unless a context was registered
     * under a null key, so it gets the default as well.
     */
    protected FieldInfoContext<? extends LoaderDTO<E>> getFieldInfoContext(String extent) {
        // Unknown extents fall back to the default context
        FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext = getFieldInfoContextMap().get(extent);
        return (fieldInfoContext == null) ? getDefaultFieldInfoContext() : fieldInfoContext;
    }

    public void addFieldInfoContext(String extentKey, FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext) {
        fieldInfoContextMap.put(extentKey, fieldInfoContext);
    }

    /**
     * Column metadata comes from the same context used for the items, translated with the
     * subclass's translator and bundle prefix.
     */
    protected Collection<AbstractFieldInfoDTO<?>> getFieldInfoCollection(FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext) {
        Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection = FieldInfoDtoFactory.createFieldInfoDtoCollection(
                fieldInfoContext,
                getBundlePrefix(),
                getMessageTranslator());
        return fieldInfoCollection;
    }

    /**
     * Conversion happens before any data access, so a malformed query is rejected without calling
     * getListAndTotalCount.
     */
    protected SearchQuery createSearchQuery(SearchQueryDTO searchQueryDto) {
        FieldInfoContext<?> searchFieldInfoContext = getSearchFieldInfoContext();
        try {
            return SearchQueryConverter.convert(searchQueryDto, searchFieldInfoContext);
        } catch (InvalidSearchQueryDtoException e) {
            getLogger().debug("", e);
            // The original exception is only logged at debug level; the client receives it through
            // the bad-request ResponseException.
            throw ResponseException.createWithStatus_BadRequest(e);
        }
    }

    /**
     * Expects pagination parameters to be non-null, since start and length are read from them
     * before anything else.
     */
    public R getList(PaginationParameters paginationParameters,
            String extent,
            SearchQueryDTO searchQueryDto) {
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("getList"
                    + " pagination: " + paginationParameters
                    + ", " + "extent: " + extent
                    + ", " + "searchQueryDto: " + searchQueryDto
            );
        }
        long listStart = paginationParameters.getValidStart();
        int listLength = paginationParameters.getValidLength(getDefaultListLength(), getMaxListLength());
        // Resolved before the query is converted so the same context is used both for building
        // DTOs and for the field-info collection below.
        FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext = getFieldInfoContext(extent);
        SearchQuery searchQuery = createSearchQuery(searchQueryDto);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("getListAndTotalCount "
                    + " listStart: " + listStart
                    + ", " + "listLength: " + listLength
                    + ", " + "fieldInfoContext: " + fieldInfoContext
                    + ", " + "searchQuery: " + searchQuery
            );
        }
        ListAndTotalCount<E> latc;
        try {
            latc = getListAndTotalCount(listStart, listLength, searchQuery);
        } catch (InvalidSearchQueryException e) {
            getLogger().debug("", e);
            throw ResponseException.createWithStatus_BadRequest(e);
        }
        // Items are converted after the fetch; the total count is taken from the same result so it
        // describes all matches, not just this page.
        List<? extends LoaderDTO<E>> llist = createDtoList(
                fieldInfoContext,
                latc.getItems());
        Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection = getFieldInfoCollection(fieldInfoContext);
        R result = createCollectionDTO(
                llist,
                latc.getTotalCount(),
                fieldInfoCollection);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("result object of list/search: " + result);
        }
        return result;
    }

    /**
     * Entry point for resources: the body is read first so that a refused request can still be
     * reported with its query to onForbiddenAccess.
     */
    public R getList(SearchParameters searchParameters) {
        SearchQueryDTO searchQueryDto = searchParameters.extractBody(SearchQueryDTO.class);
        String extent = searchParameters.getExtent();
        ContainerRequestContext request = searchParameters.getContainerRequestContext();
        // The access check runs before paging and query conversion, so a refused caller triggers
        // no search work.
        if (!hasAccess(extent, request)) {
            // The exception is created before the hook runs so it can be logged, then thrown after
            // onForbiddenAccess returns.
            ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to list");
            getLogger().debug("", ex);
            onForbiddenAccess(extent, searchQueryDto);
            throw ex;
        }
        return getList(searchParameters.getPaginationParameters(), extent, searchQueryDto);
    }

}
