/*
 * Serves paginated list and search requests for entities of type E, returning R.
 * getList(SearchParameters) checks access and then calls the main getList. That method clamps
 * pagination, picks the field context for the requested extent and converts the query DTO. It then
 * asks the subclass for one page plus a total count and maps that page to DTOs wrapped with field
 * metadata. Extent contexts live in one map shared by all requests, filled through
 * addFieldInfoContext, and query or fetch failures become bad-request responses.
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
	 * This upper bound and the default below are both handed to getValidLength when pagination is
	 * clamped; override them to change page sizes.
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
	 * Builds one DTO per item through createLightDTO, in the order of the fetched page.
	 */
	protected <D extends LoaderDTO<E>> List<D> createDtoList(FieldInfoContext<D> fieldInfoContext, List<E> items) {
		List<D> llist = new ArrayList<>();
		for (E obj : items)
			llist.add(createLightDTO(fieldInfoContext, obj));
		return llist;
	}

	/**
	 * The cast is unchecked, so a subclass whose R is not a supertype of
	 * SimpleTabularCollectionDTO has to override this method.
	 */
	protected <D> R createCollectionDTO(List<D> items, long totalCount, Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection) {
		@SuppressWarnings("unchecked")
		R r = (R) new SimpleTabularCollectionDTO<>(items, totalCount, fieldInfoCollection);
		return r;
	}

	/**
	 * Combines the page's DTOs, the total count from the fetch and the field metadata of the same
	 * context, so the columns described match the DTOs built.
	 */
	protected R createResult(ListAndTotalCount<E> latc, FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext) {
		List<?> llist = createDtoList(fieldInfoContext, latc.getItems());
		Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection = getFieldInfoCollection(fieldInfoContext);
		R result = createCollectionDTO(llist, latc.getTotalCount(), fieldInfoCollection);
		return result;
	}

	protected String getBundlePrefix() {
		return "";
	}

	/**
	 * Grants every request by default; override to restrict extents.
	 */
	protected boolean hasAccess(String extent, ContainerRequestContext request) {
		return true;
	}

	/**
	 * Called just before the forbidden response is thrown, with the query body as the entity.
	 */
	protected void onForbiddenAccess(String extent, Object entity) {
		getLogger().warn("!!! FORBIDDEN ACCESS TO SEARCH/LIST !!!  given-extent: " + extent + ", given-entity: " + entity);
	}

	protected FieldInfoContext<? extends LoaderDTO<E>> getDefaultFieldInfoContext() {
		return FieldInfoContextProvider.getFieldInfoContextInstance(SimpleUltraLightDTO.FieldInfoContext.class);
	}

	protected Map<String, FieldInfoContext<? extends LoaderDTO<E>>> getFieldInfoContextMap() {
		return this.fieldInfoContextMap;
	}

	/**
	 * An extent with no registered context falls back to getDefaultFieldInfoContext.
	 */
	protected FieldInfoContext<? extends LoaderDTO<E>> getFieldInfoContext(String extent) {
		FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext = getFieldInfoContextMap().get(extent);
		return fieldInfoContext == null ? getDefaultFieldInfoContext() : fieldInfoContext;
	}

	/**
	 * Registering the same key again replaces the earlier context. The map is a plain HashMap read
	 * by every getList call.
	 */
	public void addFieldInfoContext(String extentKey, FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext) {
		this.fieldInfoContextMap.put(extentKey, fieldInfoContext);
	}

	protected abstract MessageTranslator getMessageTranslator();

	/**
	 * Receives the already clamped start and length. Throwing InvalidSearchQueryException here
	 * turns into a bad-request response.
	 */
	protected abstract ListAndTotalCount<E> getListAndTotalCount(long listStart, int listLength, SearchQuery searchQuery) throws InvalidSearchQueryException;

	private final Map<String, FieldInfoContext<? extends LoaderDTO<E>>> fieldInfoContextMap = new HashMap<>();

	/**
	 * The context that query fields are resolved against. It is null by default and is passed to
	 * SearchQueryConverter as is.
	 */
	protected FieldInfoContext<?> getSearchFieldInfoContext() {
		return null;
	}

	protected Collection<AbstractFieldInfoDTO<?>> getFieldInfoCollection(FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext) {
		return FieldInfoDtoFactory.createFieldInfoDtoCollection(fieldInfoContext, getBundlePrefix(), getMessageTranslator());
	}

	protected SearchQuery createSearchQuery(SearchQueryDTO searchQueryDto) {
		FieldInfoContext<?> searchFieldInfoContext = getSearchFieldInfoContext();
		try {
			// A conversion failure is logged at debug level and rethrown as a bad-request
			// ResponseException, so the page is never fetched.
			return SearchQueryConverter.convert(searchQueryDto, searchFieldInfoContext);
		} catch (InvalidSearchQueryDtoException e) {
			this.getLogger().debug("", e);
			throw ResponseException.createWithStatus_BadRequest(e);
		}
	}

	public R getList(PaginationParameters paginationParameters, String extent, SearchQueryDTO searchQueryDto) {
		if (getLogger().isDebugEnabled())
			getLogger().debug(new StringBuilder().append("getList").append(" pagination: ").append(paginationParameters).append(", ").append("extent: ").append(extent).append(", ").append("searchQueryDto: ")
					.append(searchQueryDto).toString());

		long listStart = paginationParameters.getValidStart();
		// The requested length is validated against the default of 10 and the maximum of 50 unless
		// those are overridden.
		int listLength = paginationParameters.getValidLength(getDefaultListLength(), getMaxListLength());

		FieldInfoContext<? extends LoaderDTO<E>> fieldInfoContext = getFieldInfoContext(extent);

		SearchQuery searchQuery = createSearchQuery(searchQueryDto);

		if (getLogger().isDebugEnabled())
			getLogger().debug(new StringBuilder().append("getListAndTotalCount").append("  listStart: ").append(listStart).append(", ").append("listLength: ").append(listLength).append(", ")
					.append("fieldInfoContext: ").append(fieldInfoContext).append(", ").append("searchQuery: ").append(searchQuery).toString());

		ListAndTotalCount<E> latc;
		try {
			latc = getListAndTotalCount(listStart, listLength, searchQuery);
		} catch (InvalidSearchQueryException e) {
			this.getLogger().debug("", e);
			throw ResponseException.createWithStatus_BadRequest(e);
		}

		R result = createResult(latc, fieldInfoContext);

		if (getLogger().isDebugEnabled())
			getLogger().debug("result object of list/search: " + result);

		return result;
	}

	public R getList(SearchParameters searchParameters) {
		// The body is read before the access check so that a refused request can still report it
		// to onForbiddenAccess.
		SearchQueryDTO searchQueryDto = searchParameters.extractBody(SearchQueryDTO.class);
		String extent = searchParameters.getExtent();
		ContainerRequestContext request = searchParameters.getContainerRequestContext();
		// A denied request is logged, reported to the hook and answered with a forbidden response
		// before any query work.
		if (!hasAccess(extent, request)) {
			ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to list");
			getLogger().debug("", ex);
			onForbiddenAccess(extent, searchQueryDto);
			throw ex;
		}
		return getList(searchParameters.getPaginationParameters(), extent, searchQueryDto);
	}
}
