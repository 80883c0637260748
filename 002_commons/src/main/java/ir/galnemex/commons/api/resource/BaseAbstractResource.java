/*
 * Serves as a generic JAX-RS base resource that exposes list, view, add, edit and delete endpoints
 * for one entity type E, converting between entities and the full DTO type F. Each endpoint first
 * runs a per-action access check, then calls an abstract persistence hook that a subclass
 * implements, and finally builds the response through an overridable result hook. Entity-layer
 * exceptions become ResponseException statuses: not-found gives 404, invalid modification gives
 * 400 and illegal modification gives 403. Listing and search go to an inner SearchService whose
 * every hook calls back into this resource, so subclasses tune paging, field contexts and list
 * access by overriding methods here.
 */
package ir.galnemex.commons.api.resource;

import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.EntityFullDTO;
import ir.galnemex.commons.api.dto.EntityLoaderDTO;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.SimpleUltraLightDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.entity_modifier.EntityModifierWithSaverDTO;
import ir.galnemex.commons.api.field_info.FieldInfoContextProvider;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.api.service.search.BaseAbstractSearchService;
import ir.galnemex.commons.api.service.search.SearchParameters;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.IllegalEntityModificationException;
import ir.galnemex.commons.model.InvalidEntityModificationException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;

import org.apache.log4j.Logger;

/**
 * A convenient abstract class implementing a base resource for {@link UIDAndDisplayStringProvider} entities.
 * <p>
 * This resource provides five types of URLs: {@code list}, {@code view}, {@code add}, {@code edit}, {@code delete}.
 * The default {@code list} URL also provides search based on the selected {@link FieldInfoContext}.
 */
public abstract class BaseAbstractResource<E extends UIDAndDisplayStringProvider, F extends EntityFullDTO<E>> extends AbstractJsonService {

    /**
     * Static, so one logger is shared by every subclass and by each SearchService instance, which
     * hands it back from getLogger.
     */
    private static final transient Logger logger = Logger.getLogger(BaseAbstractResource.class);

    final protected static String PARAM_UID = "uid";

    final public static String PATH_PART_ITEMS = "items";
    /**
     * JAX-RS path template that matches both "/items" and "/items/", because the slash variable's
     * regex allows zero or one trailing slash.
     */
    final public static String PATH_PARAM_PART__ITEMS = "/"+PATH_PART_ITEMS+"{slash: /?}";

    /**
     * The ".+" regex lets the uid span slashes, so a request for "/a/b" under this resource binds
     * uid as "a/b" instead of failing to match.
     */
    final protected static String PATH_PARAM_PART__UID = "{uid: .+}";

    final protected static String QUERY_PARAM__EXTENT = "extent";

    /**
     * Non-static inner class, so each instance is bound to an outer resource and reaches its
     * methods through BaseAbstractResource.this. Every hook only forwards to the outer resource,
     * which lets subclasses change list behaviour by overriding the outer methods without
     * subclassing this class.
     */
    protected class SearchService extends BaseAbstractSearchService<E, Object> {

        @Override
        protected Logger getLogger() {
            return logger;
        }

        @Override
        protected int getMaxListLength() {
            return BaseAbstractResource.this.getMaxListLength();
        }

        @Override
        protected int getDefaultListLength() {
            return BaseAbstractResource.this.getDefaultListLength();
        }

        @Override
        protected FieldInfoContext<?> getSearchFieldInfoContext() {
            return BaseAbstractResource.this.getSearchFieldInfoContext();
        }

        @Override
        protected String getBundlePrefix() {
            return BaseAbstractResource.this.getBundlePrefix();
        }

        @Override
        protected MessageTranslator getMessageTranslator() {
            return BaseAbstractResource.this.getMessageTranslator();
        }

        @Override
        protected boolean hasAccess(String extent, ContainerRequestContext request) {
            // The list access decision is the outer hasAccessToList, so the feature rules for
            // listing live in the same place as those for view, add, edit and delete.
            return BaseAbstractResource.this.hasAccessToList(extent, request);
        }

        @Override
        protected void onForbiddenAccess(String extent, Object entity) {
            BaseAbstractResource.this.onForbiddenAccessToList(extent, entity);
        }

        @Override
        protected ListAndTotalCount<E> getListAndTotalCount(long listStart, int listLength, SearchQuery searchQuery)
                throws InvalidSearchQueryException {
            return BaseAbstractResource.this.getListAndTotalCount(listStart, listLength, searchQuery);
        }

        @Override
        protected <D> Object createCollectionDTO(List<D> items, long totalCount, Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection) {
            return BaseAbstractResource.this.createCollectionDTO(items, totalCount, fieldInfoCollection);
        }

        @Override
        protected FieldInfoContext<EntityLoaderDTO<E>> getDefaultFieldInfoContext() {
            // The outer method has a different name from this hook, so overriding
            // getDefaultFieldInfoContextForList in a subclass is what changes the default list
            // columns.
            return BaseAbstractResource.this.getDefaultFieldInfoContextForList();
        }
    };

    /**
     * Returns an appropriate instance of {@code <E>} for the given UID or null if not found.
     */
    protected abstract E getByUid(String uid);

    /**
     * Should return a fresh DTO on each call, because createFullDTO(E) fills the returned object
     * with loadFrom and returns it as the response body.
     */
    protected abstract F createFullDTO();

    /**
     * Called only from addWithDto, after validate_Add has passed;
     * InvalidEntityModificationException and IllegalEntityModificationException thrown here become
     * 400 and 403 in add.
     */
    protected abstract E add(EntityModifierWithSaverDTO<E, F> eModifier) throws EntityModificationException;

    /**
     * Called from updateWithDto once validate_Edit has accepted the DTO; an
     * EntityObjectNotFoundException here becomes a 404 response in edit.
     */
    protected abstract E update(String uid, EntityModifierWithSaverDTO<E, F> eModifier)
            throws EntityObjectNotFoundException, EntityModificationException;

    /**
     * The returned entity is passed on to getResultObjectOfDelete; an
     * EntityObjectNotFoundException becomes a 404 response in delete.
     */
    protected abstract E deleteByUid(String uid) throws EntityObjectNotFoundException, EntityModificationException;

    /**
     * Returns a class rather than an instance; getFullDtoFieldInfoContext resolves it through
     * FieldInfoContextProvider on each call.
     */
    protected abstract Class<? extends FieldInfoContext<F>> getFullDtoFieldInfoContextClass();

    protected abstract String getBundlePrefix();

    /**
     * Backs the search service's paging: it receives the start offset, the page length and the
     * parsed query, and may reject the query with InvalidSearchQueryException.
     */
    protected abstract ListAndTotalCount<E> getListAndTotalCount(long listStart, int listLength, SearchQuery searchQuery)
            throws InvalidSearchQueryException;

    protected abstract MessageTranslator getMessageTranslator();

    /**
     * Can return {@code null} which disables to get feature for the entity.
     */
    protected String getFeatureEntityName() {
        // Returning null makes each getFeature_* method return null, so every hasAccessTo* check
        // passes without hasAccessToFeature being consulted.
        return null;
    }

    /**
     * Loads the saved entity back into the same DTO that came in with the request, so the response
     * reflects the stored entity rather than the values as sent; that DTO is modified in place.
     */
    @SuppressWarnings("unused")
    protected Object getResultObjectOfAdd(F fullDTO, E obj) {
        if (logger.isTraceEnabled()) {
            logger.trace("object: " + obj + ", fullDTO: " + fullDTO);
        }
        fullDTO.loadFrom(obj);
        return fullDTO;
    }

    @SuppressWarnings("unused")
    protected Object getResultObjectOfEdit(String uid, F fullDTO, E obj) {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid + ", object: " + obj + ", fullDTO: " + fullDTO);
        }
        // A null result from a JAX-RS resource method yields a response with no content, matching
        // the 204 entry in the endpoint annotations.
        return null;
    }

    @SuppressWarnings("unused")
    protected Object getResultObjectOfDelete(String uid, E obj) {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid + ", object: " + obj);
        }
        // As with edit, null by default, so a successful delete answers with no content.
        return null;
    }

    /**
     * Checks if an user has access to perform a specific action with given feature.
     */
    abstract protected boolean hasAccessToFeature(String f);

    /**
     * Short-circuits: a null feature means no restriction and returns true without calling
     * hasAccessToFeature, so that method only ever receives a non-null feature from here.
     */
    private boolean hasAccessToNullableFeature(String f) {
        return (f == null) || hasAccessToFeature(f);
    }

    /**
     * Feature for list can be overridden by this function.
     * <p>
     * The result of this function can be {@code null} which leads to {@code true} value returned by
     * {@link #hasAccessToList(String, ContainerRequestContext)}.
     *
     * @see #hasAccessToFeature(String)
     */
    protected String getFeatureByEntityName_List(String featureEntityName) {
        return null;
    }

    /**
     * Two-step lookup shared by all five actions: with getFeatureEntityName returning "order" and
     * getFeatureByEntityName_List overridden to return "order.list",
     * hasAccessToFeature("order.list") decides; with either step returning null, access is
     * granted.
     */
    protected String getFeature_List() {
        final String featureEntityName = getFeatureEntityName();
        return (featureEntityName == null) ? null : getFeatureByEntityName_List(featureEntityName);
    }

    /**
     * Neither extent nor request affects the default decision; they are only traced, and are
     * available to overrides.
     */
    protected boolean hasAccessToList(String extent, ContainerRequestContext request) {
        if (logger.isTraceEnabled()) {
            logger.trace("extent: " + extent + ", request: " + request);
        }
        final String feature = getFeature_List();
        return hasAccessToNullableFeature(feature);
    }

    /**
     * Called by the search service when hasAccessToList refuses; the default only logs a warning
     * and adds no further handling.
     */
    protected void onForbiddenAccessToList(String extent, Object entity) {
        logger.warn("!!! FORBIDDEN ACCESS TO LIST !!!  given-extent: " + extent + ", given-entity: " + entity);
    }

    /**
     * Feature for view can be overridden by this function.
     * <p>
     * The result of this function can be {@code null} which leads to {@code true} value returned by
     * {@link #hasAccessToView(String)}.
     *
     * @see #hasAccessToFeature(String)
     */
    protected String getFeatureByEntityName_View(String featureEntityName) {
        return null;
    }

    protected String getFeature_View() {
        final String featureEntityName = getFeatureEntityName();
        return (featureEntityName == null) ? null : getFeatureByEntityName_View(featureEntityName);
    }

    @SuppressWarnings("unused")
    protected boolean hasAccessToView(String uid) {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid);
        }
        final String feature = getFeature_View();
        return hasAccessToNullableFeature(feature);
    }

    /**
     * Invoked by getInfo after the 403 exception is created and before it is thrown, so an
     * exception thrown from an override replaces the 403.
     */
    protected void onForbiddenAccessToView(String uid) {
        logger.warn("!!! FORBIDDEN ACCESS TO VIEW !!!  given-uid: " + uid);
    }

    /**
     * Feature for add can be overridden by this function.
     * <p>
     * The result of this function can be {@code null} which leads to {@code true} value returned by
     * {@link #hasAccessToAdd(EntityFullDTO)}.
     *
     * @see #hasAccessToFeature(String)
     */
    protected String getFeatureByEntityName_Add(String featureEntityName) {
        return null;
    }

    protected String getFeature_Add() {
        final String featureEntityName = getFeatureEntityName();
        return (featureEntityName == null) ? null : getFeatureByEntityName_Add(featureEntityName);
    }

    /**
     * Runs before validate_Add, so fullDto may still be null when an override inspects it.
     */
    protected boolean hasAccessToAdd(F fullDto) {
        if (logger.isTraceEnabled()) {
            logger.trace("fullDto: " + fullDto);
        }
        final String feature = getFeature_Add();
        return hasAccessToNullableFeature(feature);
    }

    /**
     * Same contract as onForbiddenAccessToView: called just before add throws its 403 exception.
     */
    protected void onForbiddenAccessToAdd(F fullDto) {
        logger.warn("!!! FORBIDDEN ACCESS TO ADD !!!  given-fullDto: " + fullDto);
    }

    /**
     * Feature for edit can be overridden by this function.
     * <p>
     * The result of this function can be {@code null} which leads to {@code true} value returned by
     * {@link #hasAccessToEdit(String, EntityFullDTO)}.
     *
     * @see #hasAccessToFeature(String)
     */
    protected String getFeatureByEntityName_Edit(String featureEntityName) {
        return null;
    }

    protected String getFeature_Edit() {
        final String featureEntityName = getFeatureEntityName();
        return (featureEntityName == null) ? null : getFeatureByEntityName_Edit(featureEntityName);
    }

    @SuppressWarnings("unused")
    protected boolean hasAccessToEdit(String uid, F fullDto) {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid + ", fullDto: " + fullDto);
        }
        final String feature = getFeature_Edit();
        return hasAccessToNullableFeature(feature);
    }

    /**
     * Called just before edit throws its 403 exception.
     */
    protected void onForbiddenAccessToEdit(String uid, F fullDto) {
        logger.warn("!!! FORBIDDEN ACCESS TO EDIT !!!  given-uid: " + uid + ", given-fullDto: " + fullDto);
    }

    /**
     * Feature for delete can be overridden by this function.
     * <p>
     * The result of this function can be {@code null} which leads to {@code true} value returned by
     * {@link #hasAccessToDelete(String)}.
     *
     * @see #hasAccessToFeature(String)
     */
    protected String getFeatureByEntityName_Delete(String featureEntityName) {
        return null;
    }

    protected String getFeature_Delete() {
        final String featureEntityName = getFeatureEntityName();
        return (featureEntityName == null) ? null : getFeatureByEntityName_Delete(featureEntityName);
    }

    @SuppressWarnings("unused")
    protected boolean hasAccessToDelete(String uid) {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid);
        }
        final String feature = getFeature_Delete();
        return hasAccessToNullableFeature(feature);
    }

    /**
     * Called just before delete throws its 403 exception.
     */
    protected void onForbiddenAccessToDelete(String uid) {
        logger.warn("!!! FORBIDDEN ACCESS TO DELETE !!!  given-uid: " + uid);
    }

    /**
     * Handed to the search service as its maximum list length through
     * SearchService.getMaxListLength.
     */
    protected int getMaxListLength() {
        return 50;
    }

    /**
     * Handed to the search service as the default list length; keep it no larger than
     * getMaxListLength.
     */
    protected int getDefaultListLength() {
        return 10;
    }

    /**
     * Builds a new DTO through the abstract factory and fills it from the entity; the default view
     * result comes from here.
     */
    protected F createFullDTO(E obj) {
        final F fullDTO = createFullDTO();
        fullDTO.loadFrom(obj);
        return fullDTO;
    }

    /**
     * Assigned once in a constructor and never replaced, so every getList call and every
     * addFieldInfoContext registration goes to the same search service.
     */
    private final BaseAbstractResource<E, F>.SearchService _searchService;

    protected final BaseAbstractResource<E, F>.SearchService getSearchService() {
        return _searchService;
    }

    /**
     * Can create your own custom DTO based on field information collection by overriding this method.
     *
     * @param <D>
     *            - load DTO type for entity list
     */
    protected <D> Object createCollectionDTO(List<D> items, long totalCount, Collection<AbstractFieldInfoDTO<?>> fieldInfoCollection) {
        // Called through SearchService.createCollectionDTO with one page of loaded items and the
        // total match count, so totalCount can exceed items.size().
        return new SimpleTabularCollectionDTO<D>(items, totalCount, fieldInfoCollection);
    }

    protected FieldInfoContext<EntityLoaderDTO<E>> getDefaultFieldInfoContextForList() {
        // Default context used for list items when no extent selects another; it resolves the
        // SimpleUltraLightDTO field-info context class through FieldInfoContextProvider.
        return FieldInfoContextProvider.getFieldInfoContextInstance(SimpleUltraLightDTO.FieldInfoContext.class);
    }

    /**
     * A supplied SearchService forwards its hooks to the outer instance it was created with, which
     * need not be this resource.
     */
    public BaseAbstractResource(SearchService searchService) {
        _searchService = searchService;
    }

    public BaseAbstractResource() {
        // Creates a service bound to this instance; since this runs in the base constructor,
        // _searchService is already set when subclass constructors run and call
        // addFieldInfoContext.
        _searchService = new SearchService();
    }

    /**
     * Registers a field-info context on the search service under extentKey, giving lists another
     * set of fields besides the default context.
     */
    protected void addFieldInfoContext(String extentKey, FieldInfoContext<? extends EntityLoaderDTO<E>> fieldInfoContext) {
        getSearchService().addFieldInfoContext(extentKey, fieldInfoContext);
    }

    protected <D extends EntityLoaderDTO<E>, C extends FieldInfoContext<D>>
    void addFieldInfoContext(String extentKey, Class<C> cl) {
        // Resolves the context instance from its class through FieldInfoContextProvider, then
        // registers it through the instance overload.
        C fieldInfoContextInstance = FieldInfoContextProvider.getFieldInfoContextInstance(cl);
        addFieldInfoContext(extentKey, fieldInfoContextInstance);
    }

    /**
     * Calling it has no effect; being final, subclasses cannot give it any.
     */
    @Deprecated
    protected final void initializeFieldInfoContextMap() {
        // this method is only present for backward compatibility!
    }

    protected FieldInfoContext<F> getFullDtoFieldInfoContext() {
        // Resolves the context again on each call from the class that
        // getFullDtoFieldInfoContextClass returns.
        return FieldInfoContextProvider.getFieldInfoContextInstance(getFullDtoFieldInfoContextClass());
    }

    protected FieldInfoContext<F> getSearchFieldInfoContext() {
        // By default search runs over the fields of the full DTO; override to search a different
        // field set from the one the view returns.
        return getFullDtoFieldInfoContext();
    }

    @GET
    @ApiOperation(value = "Returns a list of searched entity objects", response = TabularCollectionDTO.class)
    @ApiResponses(value = {
            @ApiResponse(code=200, message="OK, with some response content"),
            @ApiResponse(code=204, message="OK, with no response content"),
            @ApiResponse(code=400, message="Bad Request, for bad information sent to server"),
            @ApiResponse(code=403, message="Forbidden, for accessing something not allowed"),
            @ApiResponse(code=404, message="Not Found, for referring something which does not exist"),
            @ApiResponse(code=500, message="Internal server error"),
    })
    public Object getList(@BeanParam SearchParameters searchParameters) {
        // No access check is made here; it is left to the search service, whose hasAccess hook
        // calls hasAccessToList.
        return getSearchService().getList(searchParameters);
    }

    /**
     * Creates a result object of view phase in getInfo process.
     * To create user's own full DTO, the method should be overridden.
     */
    protected F getResultObjectOfView(E obj) {
        // Override point for the view response; the default returns a new full DTO loaded from the
        // entity.
        return createFullDTO(obj);
    }

    /**
     * Performs no access check of its own; getInfo checks view access before calling it, so a
     * direct caller bypasses that check.
     */
    protected Object getEntityInfo(String uid) {
        final E obj = getByUid(uid);
        // getByUid signals absence with null, which becomes a 404 ResponseException; it is logged
        // at debug level with its stack trace before being thrown.
        if (obj == null) {
            final ResponseException e = ResponseException.createWithStatus_NotFound("No entity object found with uid='" + uid + "'");
            logger.debug("", e);
            throw e;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("result object: " + obj);
        }
        return getResultObjectOfView(obj);
    }

    @GET
    @Path(PATH_PARAM_PART__UID)
    @ApiOperation("Returns a specific entity object")
    @ApiResponses(value = {
            @ApiResponse(code=200, message="OK, with some response content"),
            @ApiResponse(code=204, message="OK, with no response content"),
            @ApiResponse(code=400, message="Bad Request, for bad information sent to server"),
            @ApiResponse(code=403, message="Forbidden, for accessing something not allowed"),
            @ApiResponse(code=404, message="Not Found, for referring something which does not exist"),
            @ApiResponse(code=500, message="Internal server error"),
    })
    public Object getInfo(@PathParam(PARAM_UID) String uid) {
        if (logger.isDebugEnabled()) {
            logger.debug("getInfo: uid='" + uid + "'");
        }
        // The access check comes before the lookup, so a refused caller gets 403 even for a uid
        // that does not exist and does not learn whether it exists.
        if (!hasAccessToView(uid)) {
            final ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to getInfo");
            logger.debug("", ex);
            onForbiddenAccessToView(uid);
            throw ex;
        }
        final Object resultObjectOfView = getEntityInfo(uid);
        if (logger.isDebugEnabled()) {
            logger.debug("result object of view: " + resultObjectOfView);
        }
        return resultObjectOfView;
    }

    /**
     * Default validation only rejects a missing DTO, which add turns into a 400 response;
     * overrides adding checks should keep this null check.
     */
    protected void validate_Add(F fullDto) throws InvalidEntityModificationException {
        if (logger.isTraceEnabled()) {
            logger.trace("fullDto: " + fullDto);
        }
        if (fullDto == null) {
            throw new InvalidEntityModificationException("No dto is given.");
        }
    }

    protected E addWithDto(F fullDto) {
        // Wraps the request DTO in a modifier and passes it to the abstract add, which applies and
        // saves it.
        final EntityModifierWithSaverDTO<E, F> eModifier = new EntityModifierWithSaverDTO<E, F>(fullDto);
        return add(eModifier);
    }

    protected E validateAndAdd(F fullDto) {
        // Validation must run first so that the abstract add never receives a DTO that failed
        // validation.
        validate_Add(fullDto);
        logger.debug("validate_Add finished successfully.");
        return addWithDto(fullDto);
    }

    @POST
    @ApiOperation("Adds a new entity object")
    @ApiResponses(value = {
            @ApiResponse(code=200, message="OK, with some response content"),
            @ApiResponse(code=204, message="OK, with no response content"),
            @ApiResponse(code=400, message="Bad Request, for bad information sent to server"),
            @ApiResponse(code=403, message="Forbidden, for accessing something not allowed"),
            @ApiResponse(code=404, message="Not Found, for referring something which does not exist"),
            @ApiResponse(code=500, message="Internal server error"),
    })
    public Object add(F fullDto) {
        // Add flow: access check (403), validation and save, then the result hook. Entity
        // exceptions are mapped to statuses in the catch blocks below.
        if (logger.isDebugEnabled()) {
            logger.debug("add " + fullDto);
        }
        if (!hasAccessToAdd(fullDto)) {
            final ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to add");
            logger.debug("", ex);
            onForbiddenAccessToAdd(fullDto);
            throw ex;
        }
        try {
            final E obj = validateAndAdd(fullDto);
            if (logger.isDebugEnabled()) {
                logger.debug("added object: " + obj);
            }
            // Receives both the request DTO and the saved entity; the default reloads the DTO from
            // the entity and returns it.
            final Object resultObjectOfAdd = getResultObjectOfAdd(fullDto, obj);
            if (logger.isDebugEnabled()) {
                logger.debug("resultObjectOfAdd: " + resultObjectOfAdd);
            }
            return resultObjectOfAdd;
        } catch (InvalidEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_BadRequest(e);
        } catch(IllegalEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_Forbidden(e);
        } catch (EntityModificationException e) {
            logger.error("", e);
            throw new IllegalStateException("Unhandled EntityModificationException in add", e);
        }
    }

    /**
     * Same default rule as validate_Add: only a null DTO is rejected; the uid is traced but not
     * checked, so an unknown uid surfaces later from update as not found.
     */
    protected void validate_Edit(String uid, F fullDto) throws InvalidEntityModificationException {
        if (logger.isTraceEnabled()) {
            logger.trace("uid: " + uid + ", fullDto: " + fullDto);
        }
        if (fullDto == null) {
            throw new InvalidEntityModificationException("No dto is given.");
        }
    }

    protected E updateWithDto(String uid, F fullDto) throws EntityObjectNotFoundException {
        // Builds a modifier from the DTO and passes it with the uid to the abstract update.
        final EntityModifierWithSaverDTO<E, F> eModifier = new EntityModifierWithSaverDTO<E, F>(fullDto);
        return update(uid, eModifier);
    }

    protected E validateAndUpdate(String uid, F fullDto) throws EntityObjectNotFoundException  {
        // Validation before the update, so update only receives a DTO that validate_Edit accepted.
        validate_Edit(uid, fullDto);
        logger.debug("validate_Edit finished successfully.");
        return updateWithDto(uid, fullDto);
    }

    @POST
    @Path(PATH_PARAM_PART__UID)
    @ApiOperation("Edits an existing entity object")
    @ApiResponses(value = {
            @ApiResponse(code=200, message="OK, with some response content"),
            @ApiResponse(code=204, message="OK, with no response content"),
            @ApiResponse(code=400, message="Bad Request, for bad information sent to server"),
            @ApiResponse(code=403, message="Forbidden, for accessing something not allowed"),
            @ApiResponse(code=404, message="Not Found, for referring something which does not exist"),
            @ApiResponse(code=500, message="Internal server error"),
    })
    public Object edit(@PathParam(PARAM_UID) String uid, F fullDto) {
        if (logger.isDebugEnabled()) {
            logger.debug("edit: uid='" + uid + "' " + fullDto);
        }
        // The access check receives the raw uid and DTO before any validation or lookup, so 403 is
        // decided first.
        if (!hasAccessToEdit(uid, fullDto)) {
            final ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to edit");
            logger.debug("", ex);
            onForbiddenAccessToEdit(uid, fullDto);
            throw ex;
        }
        try {
            final E obj = validateAndUpdate(uid, fullDto);
            if (logger.isDebugEnabled()) {
                logger.debug("edited object: " + obj);
            }
            // Default result is null, so a successful edit returns no content unless a subclass
            // overrides this hook.
            final Object resultObjectOfEdit = getResultObjectOfEdit(uid, fullDto, obj);
            if (logger.isDebugEnabled()) {
                logger.debug("resultObjectOfEdit: " + resultObjectOfEdit);
            }
            return resultObjectOfEdit;
        } catch (EntityObjectNotFoundException e) {
            logger.debug(e.getMessage());
            throw ResponseException.createWithStatus_NotFound(e);
        } catch (InvalidEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_BadRequest(e);
        } catch(IllegalEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_Forbidden(e);
        } catch (EntityModificationException e) {
            logger.debug("", e);
            throw new IllegalStateException("Unhandled EntityModificationException in edit", e);
        }
    }

    @DELETE
    @Path(PATH_PARAM_PART__UID)
    @ApiOperation("Deletes an existing entity object by its UID")
    @ApiResponses(value = {
            @ApiResponse(code=200, message="OK, with some response content"),
            @ApiResponse(code=204, message="OK, with no response content"),
            @ApiResponse(code=400, message="Bad Request, for bad information sent to server"),
            @ApiResponse(code=403, message="Forbidden, for accessing something not allowed"),
            @ApiResponse(code=404, message="Not Found, for referring something which does not exist"),
            @ApiResponse(code=500, message="Internal server error"),
    })
    public Object delete(@PathParam(PARAM_UID) String uid) {
        if (logger.isDebugEnabled()) {
            logger.debug("delete: uid='" + uid + "'");
        }
        // As in getInfo, access is checked before deleteByUid runs, so 403 takes precedence over
        // 404.
        if (!hasAccessToDelete(uid)) {
            final ResponseException ex = ResponseException.createWithStatus_Forbidden("illegal access to delete");
            logger.debug("", ex);
            onForbiddenAccessToDelete(uid);
            throw ex;
        }
        try {
            // No validation step runs before deletion; the uid goes straight to the abstract
            // deleteByUid.
            final E obj = deleteByUid(uid);
            if (logger.isDebugEnabled()) {
                logger.debug("deleted object: " + obj);
            }
            // The deleted entity is passed to the result hook, whose default returns null and so
            // yields no content.
            final Object resultObjectOfDelete = getResultObjectOfDelete(uid, obj);
            if (logger.isDebugEnabled()) {
                logger.debug("resultObjectOfDelete: " + resultObjectOfDelete);
            }
            return resultObjectOfDelete;
        } catch (EntityObjectNotFoundException e) {
            logger.debug(e.getMessage());
            throw ResponseException.createWithStatus_NotFound(e);
        } catch (InvalidEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_BadRequest(e);
        } catch(IllegalEntityModificationException e) {
            logger.debug("", e);
            throw ResponseException.createWithStatus_Forbidden(e);
        } catch (EntityModificationException e) {
            logger.debug("", e);
            throw new IllegalStateException("Unhandled EntityModificationException in delete", e);
        }
    }

}
