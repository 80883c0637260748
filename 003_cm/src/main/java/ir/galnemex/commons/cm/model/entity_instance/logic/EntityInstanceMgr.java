/*
 * Manages the entity instances of one entity type, named by a key that must be set before any
 * other call. Storage is delegated to the shared EntityInstanceDAO. Reads by uid go from the DAO
 * through each configured aspect's after-get hook, then every authorizer, then the outgoing
 * interceptors. Writes apply special-field defaults, validate, check authorizers on edit, run
 * incoming interceptors and aspect before-hooks, and only then reach the DAO. Deletion is soft: it
 * sets the "_isDeleted" flag and then deletes or restores the entity's relations through
 * RelationMgr.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationMgr;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerInterface;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.InconsistenceEntityVersionException;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerInterface;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerManager;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.EntityInterceptorManager;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.ListAndTotalCount;
import ir.galnemex.commons.model.SimpleListAndTotalCount;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntityInstanceMgr {
	private static final transient Logger logger = Logger.getLogger(EntityInstanceMgr.class);

	/**
	 * Key of the entity type this manager serves; every type lookup, DAO call and not-found
	 * exception uses it, so it must be set before the manager is used.
	 */
	private String entityTypeKey;

	protected String getEntityTypeKey() {
		return entityTypeKey;
	}

	public void setEntityTypeKey(String entityTypeKey) {
		this.entityTypeKey = entityTypeKey;
	}

	/**
	 * Looked up through EntityTypeMgr on every call instead of being cached in a field.
	 */
	private EntityType getEntityType() {
		return EntityTypeMgr.getInstance().getByKey(getEntityTypeKey());
	}

	private MessageTranslator getMessageTranslator() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(MessageTranslator.class);
	}

	private EntityInstanceDAO getDAO() {
		return EntityInstanceDAO.getInstance();
	}

	/**
	 * orderEntry may be null, as count passes it; the DAO gets the resolved type, not just the
	 * key.
	 */
	private PagedList<EntityInstance> getPagedList(boolean hasAccessToDeletedEntities, OrderEntry orderEntry) {
		return getDAO().getEntitiesPaged(getEntityType(), hasAccessToDeletedEntities, orderEntry);
	}

	/**
	 * Only the requested page runs through the outgoing interceptors at depth 1, while the total
	 * comes from the whole paged list, so it counts every matching entity, not just the page.
	 * Unlike getByUid, no aspect hooks or authorizer checks run here.
	 */
	public ListAndTotalCount<EntityInstance> getList(String extent, boolean hasAccessToDeletedEntities, int startItemIndex,
			int pageSize, OrderEntry orderEntry) throws EntityTypeNotFoundException {
		PagedList<EntityInstance> inputEntityPagedList = getPagedList(hasAccessToDeletedEntities, orderEntry);
		List<EntityInstance> items = inputEntityPagedList.getItems(startItemIndex, pageSize);
		items = EntityInterceptorManager.getInstance().callOutgoingInterceptors(items, extent, 1, hasAccessToDeletedEntities);
		return new SimpleListAndTotalCount<EntityInstance>(items, inputEntityPagedList.getTotalSize());
	}

	/**
	 * No ordering is passed because only the total size is read.
	 */
	public long count(boolean hasAccessToDeletedEntities) {
		PagedList<EntityInstance> pagedList = getPagedList(hasAccessToDeletedEntities, null);
		return pagedList.getTotalSize();
	}

	@Deprecated
	public List<EntityInstance> getAllEntities(boolean hasAccessToDeletedEntities) {
		List<EntityInstance> inputEntityList = getDAO().getAllEntities(getEntityType(), hasAccessToDeletedEntities);
		return EntityInterceptorManager.getInstance().callOutgoingInterceptors(inputEntityList, "full", 1,
				hasAccessToDeletedEntities);
	}

	/**
	 * Uses the "full" extent.
	 */
	public EntityInstance getByUid(String uid, boolean hasAccessToDeletedEntities)
			throws AccessDeniedException, EntityObjectNotFoundException {
		return getByUid(uid, "full", hasAccessToDeletedEntities);
	}

	/**
	 * A missing entity gives EntityObjectNotFoundException before any hook runs. The first
	 * authorizer that refuses stops the loop, logs the user and throws AccessDeniedException. The
	 * returned instance is the outgoing interceptors' result at depth 1, which may differ from the
	 * stored one.
	 */
	public EntityInstance getByUid(String uid, String extent, boolean hasAccessToDeletedEntities)
			throws AccessDeniedException, EntityObjectNotFoundException {
		EntityInstance entityInstance = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);
		if (entityInstance == null) throw new EntityObjectNotFoundException(uid, getEntityTypeKey());

		// Aspects run before authorization, so authorizers judge the instance as the aspects left
		// it.
		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects())
			configuredAspect.getAspect().onAfterGetEntityInstance(entityInstance, extent);

		for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList()) {
			if (!authorizer.hasCurrentUserAccessToReadEntity(entityInstance, extent, hasAccessToDeletedEntities)) {
				final CmContextInterface cmContext = ApplicationContextProvider.getInitializedApplicationContext()
						.getBean(CmContextInterface.class);
				logger.info("user with username:'" + cmContext.getCurrentUserUsername() + "' havn't access to entity with uid='"
						+ uid + "' of type '" + entityTypeKey + "' decided by authorizer: " + authorizer);
				throw new AccessDeniedException(getMessageTranslator().getMessage("entityInstance.accessDenied"));
			}
		}

		return EntityInterceptorManager.getInstance().callOutgoingInterceptors(entityInstance, extent, 1,
				hasAccessToDeletedEntities);
	}

	/**
	 * Batch form of getByUid: all aspects run over the whole list, then all authorizers, so a
	 * single refused entity fails the whole call and nothing is returned. Missing uids raise no
	 * EntityObjectNotFoundException; the result holds only what the DAO returned.
	 */
	public ArrayList<EntityInstance> getByUidList(ArrayList<String> uidList, String extent, boolean hasAccessToDeletedEntities)
			throws AccessDeniedException {
		List<EntityInstance> entityInstanceList = getDAO().getByUidList(getEntityType(), uidList, hasAccessToDeletedEntities);
		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects())
			for (EntityInstance entityInstance : entityInstanceList)
				configuredAspect.getAspect().onAfterGetEntityInstance(entityInstance, extent);

		for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList())
			for (EntityInstance entityInstance : entityInstanceList)
				if (!authorizer.hasCurrentUserAccessToReadEntity(entityInstance, extent, hasAccessToDeletedEntities)) {
					final CmContextInterface cmContext = ApplicationContextProvider.getInitializedApplicationContext()
							.getBean(CmContextInterface.class);
					logger.info("user with username:'" + cmContext.getCurrentUserUsername() + "' havn't access to entity with uid='"
							+ entityInstance.getUid() + "' of type '" + entityTypeKey + "' decided by authorizer: " + authorizer);
					throw new AccessDeniedException(
							getMessageTranslator().getMessage("accessDenied.noAccessibleTopic"));
				}

		// Interceptors run one instance at a time, and the results go into a new ArrayList in DAO
		// order.
		ArrayList<EntityInstance> outList = new ArrayList<EntityInstance>();
		for (EntityInstance entityInstance : entityInstanceList) {
			outList.add(EntityInterceptorManager.getInstance().callOutgoingInterceptors(entityInstance, extent, 1,
					hasAccessToDeletedEntities));
		}
		return outList;
	}

	/**
	 * Access and not-found checks from getByUid apply first; the instance is then asked for its
	 * enriched form using the "full" extent.
	 */
	public EntityInstance getByUid_Enriched(String uid, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
			AccessDeniedException {
		EntityInstance entity_raw = getByUid(uid, hasAccessToDeletedEntities);
		return entity_raw.getEnrichedInstance("full", hasAccessToDeletedEntities);
	}

	/**
	 * Enriches to depth 1 with the caller's extent, after the same checks as getByUid.
	 */
	public EntityInstance getByUid_Enriched(String uid, String extent, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		EntityInstance entity_raw = getByUid(uid, extent, hasAccessToDeletedEntities);
		return entity_raw.getEnrichedInstanc(entity_raw, extent, 1, hasAccessToDeletedEntities);
	}

	/**
	 * Same as the overload above, but with a caller-chosen enrichment depth.
	 */
	public EntityInstance getByUid_Enriched(String uid, String extent, int depth, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		EntityInstance entity_raw = getByUid(uid, extent, hasAccessToDeletedEntities);
		return entity_raw.getEnrichedInstanc(entity_raw, extent, depth, hasAccessToDeletedEntities);
	}

	/**
	 * Passes a null uid, so no "_uid" is put and the instance keeps whatever uid it carries or got
	 * from special-field defaults.
	 */
	public EntityInstance add(EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, EntityTypeNotFoundException {
		return addEntityWithUid(null, rawEntityInstance, hasAccessToDeletedEntities);
	}

	public EntityInstance addEntityWithUid(String uid, EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, EntityTypeNotFoundException {
		return addEntityWithUid(uid, rawEntityInstance, hasAccessToDeletedEntities, null);
	}

	public EntityInstance addEntityWithCreator(EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities, String creator)
			throws ValidationException, EntityTypeNotFoundException {
		return addEntityWithUid(null, rawEntityInstance, hasAccessToDeletedEntities, creator);
	}

	/**
	 * The order matters. The type is set first, then defaults, then the explicit uid and creator,
	 * so those two override any default. Validation runs before the incoming interceptors, so
	 * changes they make are not validated. After the DAO write the entity is read back with the
	 * "full" extent, which runs aspects, authorizers and outgoing interceptors again.
	 */
	public EntityInstance addEntityWithUid(String uid, EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities,
			String creator) throws ValidationException, EntityTypeNotFoundException {
		ensureEntityTypeSet(rawEntityInstance);

		// Runs before "_uid" and "_creator" are put, so explicit values win over defaults for
		// those fields.
		setSpecialFieldDefaultValues(rawEntityInstance);

		// ensure "uid" exist inside rawEntityInstance
		if (uid != null) rawEntityInstance.put("_uid", uid);
		// ensure "_creator" field exist inside rawEntityInstance,
		// if creator == null rawEntityInstance have no change.
		if (creator != null) rawEntityInstance.put("_creator", creator);

		// Validate rawEntityInstance
		validate(rawEntityInstance);

		// Call EntityInterceptor and get modified rawEntityInstance
		final EntityInstance entityInstance = EntityInterceptorManager.getInstance().callIncomingInterceptors(rawEntityInstance, hasAccessToDeletedEntities);

		// Execute all beforeAdd-Aspects...
		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects()) {
			// Aspects receive the intercepted instance, which is the object then stored.
			configuredAspect.getAspect().onBeforeAddEntityInstance(entityInstance);
		}

		getDAO().addOrUpdate(entityInstance);

		// The read-back uses the raw instance's uid. Its failures become IllegalStateException
		// even though the entity is already written by then.
		try {
			// return that with server-computed fields
			return getByUid(rawEntityInstance.getUid(), hasAccessToDeletedEntities);
		} catch (EntityObjectNotFoundException e) {
			throw new IllegalStateException("The added entityInstance wasn't found in db!!", e);
		} catch (AccessDeniedException e) {
			throw new IllegalStateException(
					"The added entityInstance is not accessible by current user!! Maybe it added to a Lost topic and "
							+ "current user can't see the lost topic", e);
		}
	}

	/** Ensures that the entityTypeKey is set in entityInstance. If not, sets it to current entity type's key. */
	private void ensureEntityTypeSet(EntityInstance rawEntityInstance) {
		// Blank covers null, empty and whitespace-only keys; a non-blank key, even of another
		// type, is kept.
		if (StringUtils.isBlank(rawEntityInstance.getEntityTypeKey())) rawEntityInstance.setEntityType(getEntityType());
	}

	/**
	 * Set all specialField default Values at "rawEntityInstance"
	 */
	private void setSpecialFieldDefaultValues(EntityInstance entityInstance) {
		// Each registered special field decides for itself what initial value to put into the
		// instance.
		final List<SpecialField> specialFieldList = SpecialFieldManager.getInstance().getSpecialFieldList();
		for (SpecialField specialField : specialFieldList)
			specialField.setInitValueFor(entityInstance);
	}

	/**
	 * The uid argument replaces any "_uid" in the edit. The stored entity is required and copied,
	 * the edited data is laid over the copy, and the merged result is validated and authorized.
	 * Incoming interceptors and aspect before-edit hooks run before the DAO write. Unlike add, the
	 * result is returned without a read-back or outgoing interceptors.
	 */
	public EntityInstance edit(String uid, EntityInstance editedEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException,
			EntityObjectNotFoundException {
		if (StringUtils.isBlank(uid)) {
			throw new ValidationException(getMessageTranslator().getMessage("cm.validation.edit.uidIsNull"));
		}

		ensureEntityTypeSet(editedEntityInstance);
		editedEntityInstance.put("_uid", uid);

		final EntityInstance oldEntityInstance = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);
		if (oldEntityInstance == null) throw new EntityObjectNotFoundException(uid, getEntityTypeKey());

		// Deep copy, so oldEntityInstance keeps the pre-edit data for the authorizer check and for
		// onBeforeEditEntityInstance.
		final EntityInstance newEntityInstance = new EntityInstance(oldEntityInstance.getEntityType(), oldEntityInstance.getData()
				.deepCopy());
		newEntityInstance.overrideData(editedEntityInstance.getData());

		// The merged instance is validated, so an edit carrying only some fields can still satisfy
		// required properties kept from the stored entity.
		validate(newEntityInstance);

		for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList()) {
			// Both versions must pass: the user may neither edit an entity they cannot edit nor
			// turn it into one they could not edit. A refusal is reported as not found, so callers
			// cannot tell it from a missing entity.
			if (!authorizer.hasCurrentUserAccessToEditEntity(oldEntityInstance, hasAccessToDeletedEntities)
					|| !authorizer.hasCurrentUserAccessToEditEntity(newEntityInstance, hasAccessToDeletedEntities)) {
				throw new EntityObjectNotFoundException(uid, getEntityTypeKey());
			}
		}
		// Modify the entityInstance by InterceptorManager
		final EntityInstance newModifiedEntityInstance = EntityInterceptorManager.getInstance().callIncomingInterceptors(
				newEntityInstance, hasAccessToDeletedEntities);

		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects()) {
			configuredAspect.getAspect().onBeforeEditEntityInstance(oldEntityInstance, newModifiedEntityInstance);
		}

		getDAO().addOrUpdate(newModifiedEntityInstance);

		return newModifiedEntityInstance;
	}

	/**
	 * A null uid always leads to an add. Otherwise the DAO probe decides: found means edit, not
	 * found means add with that uid. edit repeats the same lookup, and neither call's result is
	 * returned.
	 */
	public void addOrUpdate(String uid, EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException,
			EntityObjectNotFoundException {
		EntityInstance oldObject = null;
		if (uid != null) {
			oldObject = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);
		}
		if (oldObject != null) edit(uid, rawEntityInstance, hasAccessToDeletedEntities);
		else addEntityWithUid(uid, rawEntityInstance, hasAccessToDeletedEntities);
	}

	/**
	 * Collects every error instead of stopping at the first one, then throws a single
	 * ValidationException holding the whole list. Nothing is thrown when the list is empty.
	 */
	public void validate(EntityInstance entityInstance) throws ValidationException {
		final List<ValidationErrorEntry> errorsList = new ArrayList<ValidationErrorEntry>();

		EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processMultipleField(PropertyInstance propertyInstance) {
				final PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
				final JsonNode data = propertyInstance.getData();

				if (JacksonUtils.isNull(data)) {
					if (propertyInfo.isRequired()) {
						errorsList.add(new ValidationErrorEntry(getMessageTranslator().getMessage(
								"cm.validation.requiredNotFound"), propertyInstance));
					}
					return data;
				}

				if (propertyInfo.isReadOnly()) {
				}
				if (propertyInfo.isMultiple()) {
					if (!data.isArray()) {
						errorsList.add(new ValidationErrorEntry(getMessageTranslator().getMessage("cm.validation.arrayExpected"),
								propertyInstance));
					}
				}
				// other validations will be handled via processSingleField
				final FieldTypeHandlerInterface fth = FieldTypeHandlerManager.getInstance().getHandler(
						propertyInstance.getPropertyInfo());
				final ValidationErrorEntry error = fth.validateMultiple(propertyInstance);
				if (error != null) errorsList.add(error);
				return data;
			}

			@Override
			public boolean shouldProcessSingleField(PropertyInstance propertyInstance) {
				if (propertyInstance.getPropertyInfo().isMultiple() && !propertyInstance.getData().isArray()) return false;
				return true;
			}

			@Override
			public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance, EntityInstance entityinstance) {
				// A null value only fails when the property is required; null elements of a multiple
				// property never reach here.
				if (JacksonUtils.isNull(singlePropertyInstance.getData())) {
					if (singlePropertyInstance.getPropertyInfo().isRequired())
						errorsList.add(new ValidationErrorEntry(getMessageTranslator().getMessage(
								"cm.validation.requiredNotFound"), singlePropertyInstance));
					return singlePropertyInstance.getData();
				}
				final FieldTypeHandlerInterface fth = FieldTypeHandlerManager.getInstance().getHandler(
						singlePropertyInstance.getPropertyInfo());
				// The field type handler for the property does the type-specific check; a null
				// result means valid.
				final ValidationErrorEntry error = fth.validate(singlePropertyInstance);
				if (error != null) errorsList.add(error);
				return singlePropertyInstance.getData();
			}
		}, entityInstance, false);

		if (!errorsList.isEmpty()) {
			throw new ValidationException(errorsList);
		}
	}

	/**
	 * The entity is loaded with deleted entities included, so an already deleted entity is found
	 * and processed again. The authorizer check uses the caller's flag, and a refusal looks like
	 * not found. Aspects see the entity before the flag is set, and relations are deleted only
	 * after the flagged entity is stored.
	 */
	public void delete(String uid, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException, EntityObjectNotFoundException {
		final EntityInstance oldEntity = getDAO().getByUid(getEntityType(), uid, true);
		if (oldEntity == null) throw new EntityObjectNotFoundException(uid, getEntityTypeKey());
		for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList()) {
			if (!authorizer.hasCurrentUserAccessToDeleteEntity(oldEntity, hasAccessToDeletedEntities)) {
				throw new EntityObjectNotFoundException(uid, getEntityTypeKey());
			}
		}

		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects()) {
			configuredAspect.getAspect().onBeforeDeleteEntityInstance(oldEntity);
		}

		changeIsDeleted(oldEntity, Boolean.TRUE);

		// delete all relations of this entity.
		RelationMgr.getInstance().deleteRelatedRelations(this.getEntityTypeKey(), uid);
	}

	/**
	 * Mirrors delete: the delete permission governs undelete, aspects run before the flag is
	 * cleared, and relation states are updated afterwards.
	 */
	public void undelete(String uid, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException,
			EntityObjectNotFoundException {
		final EntityInstance oldEntity = getDAO().getByUid(getEntityType(), uid, true);
		if (oldEntity == null) throw new EntityObjectNotFoundException(uid, getEntityTypeKey());

		for (AuthorizerInterface authorizer : AuthorizerManager.getInstance().getAuthorizerList()) {
			if (!authorizer.hasCurrentUserAccessToDeleteEntity(oldEntity, hasAccessToDeletedEntities)) {
				throw new EntityObjectNotFoundException(uid, getEntityTypeKey());
			}
		}

		for (ConfiguredAspect configuredAspect : getEntityType().getConfiguredAspects()) {
			configuredAspect.getAspect().onBeforeUnDeleteEntityInstance(oldEntity);
		}

		changeIsDeleted(oldEntity, Boolean.FALSE);

		// update all relations of this entity.
		RelationMgr.getInstance().updateRelationsStateAfterUndeleteEntity(this.getEntityTypeKey(), uid);
	}

	/**
	 * Writes straight through the DAO with no validation, interceptors or aspect hooks; the
	 * boolean is stored under "_isDeleted".
	 */
	private void changeIsDeleted(EntityInstance oldEntity, boolean isDeleted) throws EntityTypeNotFoundException,
			EntityObjectNotFoundException {
		oldEntity.put("_isDeleted", isDeleted);
		getDAO().addOrUpdate(oldEntity);
	}

	/**
	 * Raw DAO search: no deleted-entity filter, authorizers, aspects or interceptors are applied.
	 */
	public PagedList<EntityInstance> search(SearchQuery searchQuery) throws EntityTypeNotFoundException, InvalidSearchQueryException {
		return getDAO().search(getEntityType(), searchQuery);
	}

	public ListAndTotalCount<EntityInstance> searchAndCallOutgoingInterceptors(SearchQuery searchQuery, long start, int size,
			String extent, boolean hasAccessToDeletedEntities) throws InvalidSearchQueryException {
		// The restriction is added to the caller's SearchQuery object itself, so entities whose
		// "_isDeleted" equals true are excluded.
		if (!hasAccessToDeletedEntities)
			searchQuery.addToCriteria(new SingleFieldValueRestriction<Boolean>(RestrictionOperator.NE, "_isDeleted", true));
		PagedList<EntityInstance> pagedList = getDAO().search(getEntityType(), searchQuery);
		// As in getList, only the fetched page is intercepted, and the total covers all matches.
		List<EntityInstance> items = pagedList.getItems(start, size);
		items = EntityInterceptorManager.getInstance().callOutgoingInterceptors(items, extent, 1, hasAccessToDeletedEntities);
		return new SimpleListAndTotalCount<EntityInstance>(items, pagedList.getTotalSize());
	}
}
