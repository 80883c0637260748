/*
 * Business logic for the drafts of one entity type, whose key is set after construction. It reads,
 * adds, edits, validates and soft-deletes drafts through EntityInstanceDraftDAO, resolving the
 * EntityType from the key on every call. Adding fills special-field defaults and an optional uid
 * and creator, validates, saves, then re-reads the stored draft. Editing merges the incoming data
 * onto a deep copy of the stored draft before validating and saving. Not-found errors report the
 * draft key rather than the plain type key.
 */
package ir.galnemex.commons.cm.model.entity_instance_draft.logic;

import com.fasterxml.jackson.databind.JsonNode;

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
import ir.galnemex.commons.cm.model.entity_instance_draft.dao.EntityInstanceDraftDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EntityInstanceDraftMgr {

	/**
	 * Set by EntityInstanceDraftMgrProvider right after instantiation; every type lookup below
	 * resolves from it.
	 */
	private String entityTypeKey;

	public EntityInstanceDraftMgr() {
	}

	protected String getEntityTypeKey() {
		return entityTypeKey;
	}

	public void setEntityTypeKey(String entityTypeKey) {
		this.entityTypeKey = entityTypeKey;
	}

	/**
	 * For example, key "article" gives "article_draft"; this value is used only in not-found
	 * exceptions.
	 */
	protected String getDraftEntityTypeKey() {
		return entityTypeKey + EntityInstanceDraftDAO.COLLECTION_NAME_DRAFT_POSTFIX;
	}

	private EntityType getEntityType() {
		return EntityTypeMgr.getInstance().getByKey(getEntityTypeKey());
	}

	private MessageTranslator getMessageTranslator() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(MessageTranslator.class);
	}

	private EntityInstanceDraftDAO getDAO() {
		return EntityInstanceDraftDAO.getInstance();
	}

	/*-******************** Get single entityInstance ************************-*/

	//---------- Get by uid

	public EntityInstance getByUid(String uid, boolean hasAccessToDeletedEntities) throws EntityObjectNotFoundException,
			EntityTypeNotFoundException, AccessDeniedException {
		return getByUid(uid, "full", hasAccessToDeletedEntities);
	}

	/**
	 * Throws EntityObjectNotFoundException instead of returning null when the DAO finds no draft
	 * visible under the deletion flag.
	 */
	public EntityInstance getByUid(String uid, String extent, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		EntityInstance entityInstance = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);
		if (entityInstance == null) {
			throw new EntityObjectNotFoundException(uid, getDraftEntityTypeKey());
		}
		return entityInstance;
	}

	//---------- Get by uid - enrich specific

	public EntityInstance getByUid_Enriched(String uid, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		// Loads the raw draft, then asks EntityInstance for its enriched form with extent "full".
		EntityInstance entity_raw = getByUid(uid, hasAccessToDeletedEntities);
		//Enrich
		return entity_raw.getEnrichedInstance("full", hasAccessToDeletedEntities);
	}

	public EntityInstance getByUid_Enriched(String uid, String extent, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		// Enriches to depth 1; the overload below lets the caller choose the depth.
		EntityInstance entity_raw = getByUid(uid, extent, hasAccessToDeletedEntities);
		//Enrich
		return entity_raw.getEnrichedInstanc(entity_raw, extent, 1, hasAccessToDeletedEntities);
	}

	public EntityInstance getByUid_Enriched(String uid, String extent, int depth, boolean hasAccessToDeletedEntities)
			throws EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		EntityInstance entity_raw = getByUid(uid, extent, hasAccessToDeletedEntities);
		//Enrich
		return entity_raw.getEnrichedInstanc(entity_raw, extent, depth, hasAccessToDeletedEntities);
	}

	/*-******************** add  ************************-*/

	//---------- add

	public EntityInstance add(final EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, EntityTypeNotFoundException {
		// With a null uid, the stored uid is whatever the special-field defaults or the incoming
		// data hold.
		return addEntityWithUid(null, rawEntityInstance, hasAccessToDeletedEntities);
	}

	//---------- add - with specific uid

	public EntityInstance addEntityWithUid(String uid, final EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, EntityTypeNotFoundException {
		return addEntityWithUid(uid, rawEntityInstance, hasAccessToDeletedEntities, null);
	}

	//---------- add - with specific creator
	public EntityInstance addEntityWithCreator(final EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities, String creator)
			throws ValidationException, EntityTypeNotFoundException {
		return addEntityWithUid(null, rawEntityInstance, hasAccessToDeletedEntities, creator);
	}

	//---------- add - delegated

	public EntityInstance addEntityWithUid(String uid, final EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities, String creator)
			throws ValidationException, EntityTypeNotFoundException {

		// Defaults are set first, so an explicit uid or creator below overwrites any value the
		// special fields put there.
		setSpecialFieldDefaultValues(rawEntityInstance);
		if (uid != null) {
			rawEntityInstance.put("_uid", uid);
		}
		if (creator != null) {
			rawEntityInstance.put("_creator", creator);
		}
		// Validation runs before anything is written, so a ValidationException leaves the database
		// unchanged.
		validate(rawEntityInstance);

		EntityInstance entityInstance = rawEntityInstance;

		// The DAO upserts by uid, so adding with the uid of an existing draft, even a deleted one,
		// overwrites it.
		getDAO().addOrUpdate(entityInstance);

		try {
			// Re-reads the draft so the caller gets the stored form. A draft that was just written
			// but can't be found is treated as an inconsistent state.
			return getByUid(rawEntityInstance.getUid(), hasAccessToDeletedEntities);
		} catch (final EntityObjectNotFoundException e) {
			throw new IllegalStateException("The added draft entityInstance wasn't found in db!!", e);
		} catch (final AccessDeniedException e) {
			throw new IllegalStateException("The added draft entityInstance is not accessible by current user!! Maybe it added to a Lost topic and current user can't see the lost topic", e);
		}
	}

	private void setSpecialFieldDefaultValues(final EntityInstance entityInstance) {
		final List<SpecialField> specialFieldList = SpecialFieldManager.getInstance().getSpecialFieldList();
		for (final SpecialField specialField : specialFieldList) {
			specialField.setInitValueFor(entityInstance);
		}
	}

	/*-******************** edit entity  ************************-*/

	//---------- edit

	public EntityInstance edit(final String uid, final EntityInstance editedEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException,
			EntityObjectNotFoundException {

		// A null, empty or whitespace-only uid is rejected before any database access.
		if (StringUtils.isBlank(uid)) {
			throw new ValidationException(getMessageTranslator().getMessage("cm.validation.edit.uidIsNull"));
		}

		// Forces the path uid into the incoming data, so the merge below can't change which draft
		// is written.
		editedEntityInstance.put("_uid", uid);

		final EntityInstance oldEntityInstance = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);

		if (oldEntityInstance == null) {
			throw new EntityObjectNotFoundException(uid, getDraftEntityTypeKey());
		}

		// Merges onto a deep copy, so the instance the DAO returned is not modified by
		// overrideData.
		final EntityInstance newEntityInstance = new EntityInstance(oldEntityInstance.getEntityType(),
				oldEntityInstance.getData().deepCopy());

		newEntityInstance.overrideData(editedEntityInstance.getData());

		// Validates the merged result, not just the fields that were sent.
		validate(newEntityInstance);

		getDAO().addOrUpdate(newEntityInstance);

		// Returns the merged in-memory instance; unlike add, it does not re-read from the
		// database.
		return newEntityInstance;
	}

	//---------- add or update

	public void addOrUpdate(final String uid, final EntityInstance rawEntityInstance, boolean hasAccessToDeletedEntities)
			throws ValidationException, InconsistenceEntityVersionException, EntityTypeNotFoundException,
			EntityObjectNotFoundException {
		// Edits when a draft with this uid is visible under the deletion flag, otherwise adds; a
		// null uid always adds. A deleted draft with the flag false takes the add path, and the
		// DAO upsert then overwrites it.
		EntityInstance oldObject = null;
		if (uid != null) {
			oldObject = getDAO().getByUid(getEntityType(), uid, hasAccessToDeletedEntities);
		}

		if (oldObject != null) {
			edit(uid, rawEntityInstance, hasAccessToDeletedEntities);
		} else {
			addEntityWithUid(uid, rawEntityInstance, hasAccessToDeletedEntities);
		}
	}

	/*-******************** Validate  ************************-*/

	public void validate(final EntityInstance entityInstance) throws ValidationException {
		// Errors from the whole property walk are collected and thrown together at the end, so the
		// caller sees every failing field at once.
		final List<ValidationErrorEntry> errorsList = new ArrayList<ValidationErrorEntry>();
		EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {

			@Override
			public JsonNode processMultipleField(final PropertyInstance propertyInstance) {

				final PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
				final JsonNode data = propertyInstance.getData();

				// Null values are skipped, so no type check runs on them.
				if (JacksonUtils.isNull(data)) {
					return null;
				}

				// A non-array value for a multiple property is recorded as an error, but
				// validateMultiple is still called on it.
				if (propertyInfo.isMultiple() && !data.isArray()) {
					errorsList.add(new ValidationErrorEntry(getMessageTranslator()
							.getMessage("cm.validation.arrayExpected"), propertyInstance));
				}

				final FieldTypeHandlerInterface fth = FieldTypeHandlerManager.getInstance().getHandler(
						propertyInstance.getPropertyInfo());
				final ValidationErrorEntry error = fth.validateMultiple(propertyInstance);
				if (error != null) {
					errorsList.add(error);
				}

				return data;
			}

			@Override
			public boolean shouldProcessSingleField(final PropertyInstance propertyInstance) {
				// A non-array value of a multiple property is not passed on for element-by-element
				// validation.
				if (propertyInstance.getPropertyInfo().isMultiple() && !propertyInstance.getData().isArray()) {
					return false;
				}
				return true;
			}

			@Override
			public JsonNode processSingleField(final SinglePropertyInstance singlePropertyInstance,
					EntityInstance entityinstance) {
				if (JacksonUtils.isNull(singlePropertyInstance.getData())) {
					return null;
				}

				// Each element is checked by the handler registered for its property's field type.
				final FieldTypeHandlerInterface fth = FieldTypeHandlerManager.getInstance().getHandler(
						singlePropertyInstance.getPropertyInfo());
				final ValidationErrorEntry error = fth.validate(singlePropertyInstance);
				if (error != null) {
					errorsList.add(error);
				}

				return singlePropertyInstance.getData();
			}
		}, entityInstance, true);

		if (!errorsList.isEmpty()) {
			throw new ValidationException(errorsList);
		}
	}

	/*-******************** Delete  ************************-*/

	//---------- Delete By UID

	public void delete(final String uid, boolean hasAccessToDeletedEntities) throws EntityTypeNotFoundException, EntityObjectNotFoundException {
		// The lookup includes deleted drafts, so deleting an already deleted draft succeeds and
		// just rewrites the flag.
		final EntityInstance oldEntity = getDAO().getByUid(getEntityType(), uid, true);
		if (oldEntity == null) {
			throw new EntityObjectNotFoundException(uid, getDraftEntityTypeKey());
		}
		changeIsDeleted(oldEntity, true);
	}

	private void changeIsDeleted(final EntityInstance oldEntity, final boolean isDeleted)
			throws EntityTypeNotFoundException, EntityObjectNotFoundException {
		// Soft delete: the document stays, and DAO reads hide it from callers without access to
		// deleted entities.
		oldEntity.put("_isDeleted", isDeleted);
		getDAO().addOrUpdate(oldEntity);
	}
}
