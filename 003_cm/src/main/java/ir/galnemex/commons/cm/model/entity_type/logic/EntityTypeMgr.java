/*
 * Manages EntityType records. Lookups go through a lazily created cache keyed by entity type key.
 * add, update, duplicate and onParentSchemaChanged all end in addOrUpdate, which validates,
 * rebuilds the processed schema, saves, links the type to its parent, records a schema snapshot
 * and evicts the cache entry. add and update run the before and after hooks of every
 * EntityTypeEventListener bean around that work, while delete runs only the before hook. update
 * pushes schema changes down to child types recursively.
 */
package ir.galnemex.commons.cm.model.entity_type.logic;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeEventListener;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.InvalidEntitySchemaException;
import ir.galnemex.commons.cm.model.entity_type.base.BaseEntityTypeMgr;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;
import ir.galnemex.commons.model.InvalidEntityModificationException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.WriteTransactional;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class EntityTypeMgr extends BaseEntityTypeMgr {
	private static final transient Logger logger = Logger.getLogger(EntityTypeMgr.class);

	/**
	 * Generated collection names are this prefix, the key, an underscore and a random number, e.g.
	 * key "order" can give "CM_ET_order_42".
	 */
	public static final String COLLECTION_NAME_PREFIX = "CM_ET_";

	/**
	 * Raw schema given to a new type in add when the caller supplies none.
	 */
	private static final String BLANK_SCHEMA = "{\"properties\": {}}";

	@Autowired
	private CmContextInterface cmContext;

	/**
	 * Keyed by entity type key and guarded by synchronized(this). It is created on the first
	 * getByKey, and addOrUpdate removes the entry for each type it saves.
	 */
	private HashMap<String, EntityType> entityTypeCache;

	@Override
	@Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
	public EntityType getByKey(String entityTypeKey) {
		if (entityTypeKey == null) {
			return null;
		}
		// One lock covers both the lazy creation and the check-then-put, so concurrent callers
		// cannot race on the HashMap.
		synchronized (this) {
			if (entityTypeCache == null) {
				entityTypeCache = new HashMap<String, EntityType>();
			}
			if (entityTypeCache.containsKey(entityTypeKey)) {
				EntityType et = entityTypeCache.get(entityTypeKey);
				// A cached object is passed through the DAO's getAttached before it is returned,
				// rather than being handed back as stored.
				return getDAO().getAttached(et);
			} else {
				EntityType result = getDAO().getByKey(entityTypeKey);
				// The DAO result is stored as is, whether or not a type with that key exists.
				entityTypeCache.put(entityTypeKey, result);
				return result;
			}
		}
	}

	/**
	 * A null key also ends here, because getByKey returns null for it.
	 */
	public EntityType getExistingByKey(String entityTypeKey) throws EntityTypeNotFoundException {
		EntityType entityType = getByKey(entityTypeKey);
		if (entityType == null)
			throw new EntityTypeNotFoundException(entityTypeKey);
		return entityType;
	}

	@Override
	@WriteTransactional
	public Long add(EntityType entityType) {
		// The collection name is generated only when it is blank, so a caller can supply its own.
		if (StringUtils.isBlank(entityType.getCollectionName())) {
			String key = entityType.getKey();
			entityType.setCollectionName(generateCollectionName(key));
		}
		if (StringUtils.isBlank(entityType.getRawJsonSchema())) {
			entityType.setRawJsonSchema(BLANK_SCHEMA);
		}
		// Listeners run after the defaults are filled in, so they see the generated collection
		// name and the blank schema.
		for (EntityTypeEventListener listener : getEventListeners()) {
			listener.onBeforeAdd(entityType);
		}
		try {
			addOrUpdate(entityType);
		} catch (InvalidEntitySchemaException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("The schema is invalid", e);
			}
			// Schema errors become a bad-request response; the underlying exception is logged only
			// at debug level.
			throw ResponseException.createWithStatus_BadRequest("The schema is invalid");
		}
		for (EntityTypeEventListener listener : getEventListeners()) {
			listener.onAfterAdd(entityType);
		}
		// The id is the one assigned when addOrUpdate saved the entity.
		return entityType.getId();
	}

	/**
	 * A new Random is used on every call and the suffix is in 0 to 999, e.g. key "invoice" can
	 * give "CM_ET_invoice_731".
	 */
	protected String generateCollectionName(String key) {
		return COLLECTION_NAME_PREFIX + key + "_" + new Random().nextInt(1000);
	}

	/**
	 * The order matters. Validation runs first. The processed schema is filled before the save, so
	 * the stored row and the snapshot both carry it. The cache entry is evicted last, so the next
	 * getByKey reloads the saved state.
	 */
	protected void addOrUpdate(EntityType entityType) throws InvalidEntitySchemaException {
		validateAddOrUpdate(entityType);

		entityType.fillProcessedEntitySchema();
		getDAO().saveOrUpdate(entityType);

		if (entityType.getParentEntityType() != null) {
			EntityType parent = entityType.getParentEntityType();
			parent.addToChildEntityTypes(entityType);
		}

		createEntitySnapshot(entityType);
		synchronized (this) {
			if (entityTypeCache != null) {
				// Remove the ET from cache to force refetch it.
				entityTypeCache.remove(entityType.getKey());
			}
		}
	}

	/**
	 * Key and name must not be blank, but collectionName is only checked for null.
	 */
	protected void validateAddOrUpdate(EntityType entityType) throws InvalidEntityModificationException {
		if (entityType == null)
			throw new InvalidEntityModificationException("The entityType is null!");
		if (StringUtils.isBlank(entityType.getKey()))
			throw new InvalidEntityModificationException("The entityType key is empty!");
		if (StringUtils.isBlank(entityType.getName()))
			throw new InvalidEntityModificationException("The entityType name is empty! entityTypeKey: " + entityType.getKey());
		if (entityType.getCollectionName() == null)
			throw new InvalidEntityModificationException(
					"The entityType collectionName is empty! entityTypeKey: " + entityType.getKey());
	}

	/**
	 * The snapshot copies both raw and processed schemas, the time and the current user's
	 * username, is added to the entity's snapshot list, and is then written out by updating the
	 * entity through the EntityTypeDAO singleton.
	 */
	protected void createEntitySnapshot(EntityType et) {
		EntityTypeSnapshot snapShot = EntityTypeSnapshotMgr.getInstance().createNew();

		snapShot.setRawJsonSchema(et.getRawJsonSchema());
		snapShot.setProcessedJsonSchema(et.getProcessedJsonSchema());
		snapShot.setEntityType(et);
		snapShot.setCreationDate(new Date());
		snapShot.setCreatorUsername(cmContext.getCurrentUserUsername());
		et.addToSnapshots(snapShot);

		EntityTypeDAO.getInstance().update(et);
	}

	/**
	 * Listeners are fetched from the Spring application context on every call, so any bean of this
	 * type takes part without being wired in here.
	 */
	private Collection<EntityTypeEventListener> getEventListeners() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBeansOfType(EntityTypeEventListener.class)
				.values();
	}

	/**
	 * Depth-first: descendants are rebuilt and saved before this type. For a chain A to B to C,
	 * update(A) calls this for B, which handles C first. Each saved type also gets a new snapshot.
	 */
	public void onParentSchemaChanged(EntityType entityType) throws InvalidEntitySchemaException {
		entityType.fillProcessedEntitySchema();
		for (EntityType childEntityType : entityType.getCreatedChildEntityTypes()) {
			onParentSchemaChanged(childEntityType);
		}
		addOrUpdate(entityType);
	}

	@Override
	@Transactional
	public void update(EntityType entityType) {
		for (EntityTypeEventListener listener : getEventListeners()) {
			listener.onBeforeEdit(entityType);
		}
		try {
			addOrUpdate(entityType);
			// Children are refreshed only after the parent has been saved, so they are rebuilt
			// after the parent's new schema is in place.
			for (EntityType childEntityType : entityType.getCreatedChildEntityTypes()) {
				onParentSchemaChanged(childEntityType);
			}
		} catch (InvalidEntitySchemaException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("The schema is invalid", e);
			}
			// A failure at any depth of the child tree yields this single bad-request response.
			throw ResponseException.createWithStatus_BadRequest("The schema or one of it's children is invalid");
		}
		for (EntityTypeEventListener listener : getEventListeners()) {
			listener.onAfterEdit(entityType);
		}
	}

	@Override
	public void delete(EntityType entityType) {
		for (EntityTypeEventListener listener : getEventListeners()) {
			listener.onBeforeDelete(entityType);
		}
		super.delete(entityType);
	}

	@Transactional
	public EntityType duplicate(String sourceEntityTypeKey, String newEntityTypeKey, String newEntityTypeName)
			throws InvalidEntitySchemaException {
		EntityType copiedEntityType = copySourceToNew(sourceEntityTypeKey, newEntityTypeKey, newEntityTypeName);
		addOrUpdate(copiedEntityType);
		// addOrUpdate has just evicted this key, so the lookup goes to the DAO and caches the new
		// type.
		return getByKey(newEntityTypeKey);
	}

	/**
	 * The source key must resolve to an existing type, because its fields are read without a null
	 * check. The copy takes the parent, raw schema, weak flag, docx template and hotkey, and gets
	 * its own generated collection name. Snapshots, children and icon are not copied here.
	 */
	private EntityType copySourceToNew(String sourceEntityTypeKey, String newEntityTypeKey, String newEntityTypeName) {
		EntityType sourceEntityType = getByKey(sourceEntityTypeKey);
		EntityType copiedEntityType = createNew();

		copiedEntityType.setName(newEntityTypeName);
		copiedEntityType.setKey(newEntityTypeKey);
		copiedEntityType.setCollectionName(generateCollectionName(newEntityTypeKey));

		copiedEntityType.setParentEntityType(sourceEntityType.getParentEntityType());
		copiedEntityType.setRawJsonSchema(sourceEntityType.getRawJsonSchema());
		copiedEntityType.setWeak(sourceEntityType.isWeak());

		copiedEntityType.setDocxExportTemplate(sourceEntityType.getDocxExportTemplate());

		copiedEntityType.setHotkey(sourceEntityType.getHotkey());

		return copiedEntityType;
	}

	/**
	 * Returns null when the type is unknown or has no icon hash. Otherwise the hash is resolved to
	 * a file through cmContext.
	 */
	public CmFileInterface getIcon(String entityTypeKey) {
		EntityType entityType = getByKey(entityTypeKey);
		if (entityType == null)
			return null;
		String icon_Hash = entityType.getIcon();
		if (StringUtils.isBlank(icon_Hash)) {
			return null;
		} else {
			CmFileInterface icon_File = cmContext.getFileByHashCodeString(icon_Hash);
			return icon_File;
		}
	}

	/**
	 * Paging and the name filter are passed straight to the DAO, which defines how name matches.
	 */
	public List<EntityType> pageList(int startItemIndex, int pageSize, String name) {
		return getDAO().findAll(startItemIndex, pageSize, name);
	}

	public long countAll(String name) {
		return getDAO().countAll(name);
	}
}
