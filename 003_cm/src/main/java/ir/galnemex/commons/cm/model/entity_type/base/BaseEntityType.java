/*
 * Persistent state of an entity type: property-name constants, matching column names, and plain
 * fields with accessors. Identity rests on the key. equals compares keys, hashCode caches a hash
 * of the runtime class name plus key, and setKey and setId drop that cache. The child-type set and
 * snapshot list start as null and are created on demand by the getCreated methods, which the add
 * methods use; the remove methods do nothing while they are null.
 */
package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseEntityType implements Serializable {

	private static final long serialVersionUID = 1L;

	// Entity type information

	public static final String REF = "EntityType";

	// Properties

	public static final String PROP_ID = "id";
	public static final String PROP_KEY = "key";
	public static final String PROP_NAME = "name";
	public static final String PROP_ICON = "icon";
	public static final String PROP_RAW_JSON_SCHEMA = "rawJsonSchema";
	public static final String PROP_PROCESSED_JSON_SCHEMA = "processedJsonSchema";
	public static final String PROP_WEAK = "weak";
	public static final String PROP_COLLECTION_NAME = "collectionName";
	public static final String PROP_HOTKEY = "hotkey";
	public static final String PROP_ARCHIVE = "archive";
	public static final String PROP_DOCX_EXPORT_TEMPLATE = "docxExportTemplate";
	public static final String PROP_PARENT_ENTITY_TYPE = "parentEntityType";
	public static final String PROP_CHILD_ENTITY_TYPES = "childEntityTypes";
	public static final String PROP_SNAPSHOTS = "snapshots";

	// Table

	public static final String TABLE = "commons_cm.ENTITY_TYPES";

	// =========================================================================
	// |||||||||||||||||||||| DO NOT MODIFY THIS SECTION ||||||||||||||||||||||
	// =========================================================================

	// Property to column map

	public static final String PROPCOLUMN_ID = PROP_ID;
	/**
	 * The key column is "key_", unlike the property name; the parent column below adds "Id", and
	 * every other column equals its property name.
	 */
	public static final String PROPCOLUMN_KEY = PROP_KEY + '_';
	public static final String PROPCOLUMN_NAME = PROP_NAME;
	public static final String PROPCOLUMN_ICON = PROP_ICON;
	public static final String PROPCOLUMN_RAW_JSON_SCHEMA = PROP_RAW_JSON_SCHEMA;
	public static final String PROPCOLUMN_PROCESSED_JSON_SCHEMA = PROP_PROCESSED_JSON_SCHEMA;
	public static final String PROPCOLUMN_WEAK = PROP_WEAK;
	public static final String PROPCOLUMN_COLLECTION_NAME = PROP_COLLECTION_NAME;
	public static final String PROPCOLUMN_HOTKEY = PROP_HOTKEY;
	public static final String PROPCOLUMN_ARCHIVE = PROP_ARCHIVE;
	public static final String PROPCOLUMN_DOCX_EXPORT_TEMPLATE = PROP_DOCX_EXPORT_TEMPLATE;
	public static final String PROPCOLUMN_PARENT_ENTITY_TYPE = PROP_PARENT_ENTITY_TYPE + "Id";

	// -----------------------------------------------------------------------

	private long id;
	private String key;
	private String name;
	private String icon;
	private String rawJsonSchema;
	private String processedJsonSchema;
	private boolean weak;
	private String collectionName;
	private String hotkey;
	private boolean archive;
	private String docxExportTemplate;
	private EntityType parentEntityType;
	private Set<EntityType> childEntityTypes;
	private List<EntityTypeSnapshot> snapshots;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
		// Resetting to the sentinel forces hashCode to recompute on its next call.
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
		// The key feeds hashCode, so the cache must go; an instance already stored in a hash-based
		// collection should not have its key changed.
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRawJsonSchema() {
		return rawJsonSchema;
	}

	public void setRawJsonSchema(String rawJsonSchema) {
		// Plain store here; EntityType overrides it to parse the JSON first.
		this.rawJsonSchema = rawJsonSchema;
	}

	public String getProcessedJsonSchema() {
		return processedJsonSchema;
	}

	public void setProcessedJsonSchema(String processedJsonSchema) {
		// Plain store; EntityType calls it from fillProcessedEntitySchema and clears its parsed
		// cache right after.
		this.processedJsonSchema = processedJsonSchema;
	}

	public boolean isWeak() {
		return weak;
	}

	public void setWeak(boolean weak) {
		this.weak = weak;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getHotkey() {
		return hotkey;
	}

	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public String getDocxExportTemplate() {
		return docxExportTemplate;
	}

	public void setDocxExportTemplate(String docxExportTemplate) {
		this.docxExportTemplate = docxExportTemplate;
	}

	public EntityType getParentEntityType() {
		return parentEntityType;
	}

	public void setParentEntityType(EntityType parentEntityType) {
		this.parentEntityType = parentEntityType;
	}

	public Set<EntityType> getChildEntityTypes() {
		// May be null until set or until getCreatedChildEntityTypes runs.
		return childEntityTypes;
	}

	public void setChildEntityTypes(Set<EntityType> childEntityTypes) {
		this.childEntityTypes = childEntityTypes;
	}

	public Set<EntityType> getCreatedChildEntityTypes() {
		// Creates a HashSet on first use. Membership follows equals and hashCode, so two children
		// with the same non-null key collapse into one entry.
		if (null == getChildEntityTypes()) {
			setChildEntityTypes(new HashSet<EntityType>());
		}
		return getChildEntityTypes();
	}

	public void addToChildEntityTypes(EntityType entityType) {
		getCreatedChildEntityTypes().add(entityType);
	}

	@Deprecated
	public final void addTochildEntityTypes(EntityType entityType) {
		addToChildEntityTypes(entityType);
	}

	public void removeFromChildEntityTypes(EntityType entityType) {
		// Does nothing when the set was never created.
		if (null != getChildEntityTypes()) {
			getChildEntityTypes().remove(entityType);
		}
	}

	public List<EntityTypeSnapshot> getSnapshots() {
		return snapshots;
	}

	public void setSnapshots(List<EntityTypeSnapshot> snapshots) {
		this.snapshots = snapshots;
	}

	public List<EntityTypeSnapshot> getCreatedSnapshots() {
		// Creates an ArrayList on first use; unlike the child set, it keeps duplicates and
		// insertion order.
		if (null == getSnapshots()) {
			setSnapshots(new ArrayList<EntityTypeSnapshot>());
		}
		return getSnapshots();
	}

	public void addToSnapshots(EntityTypeSnapshot entityTypeSnapshot) {
		getCreatedSnapshots().add(entityTypeSnapshot);
	}

	@Deprecated
	public final void addTosnapshots(EntityTypeSnapshot entityTypeSnapshot) {
		addToSnapshots(entityTypeSnapshot);
	}

	public void removeFromSnapshots(EntityTypeSnapshot entityTypeSnapshot) {
		// Removes the first snapshot equal by extuid; a no-op while the list is null.
		if (null != getSnapshots()) {
			getSnapshots().remove(entityTypeSnapshot);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		// Only EntityType instances can match, and only by key.
		if (!(obj instanceof EntityType)) {
			return false;
		}

		EntityType entityType = (EntityType) obj;
		boolean tmp = true;
		// Both keys must be non-null. Otherwise the result is false, even between two instances
		// with null keys, unless they are the same object.
		if (null != getKey() && null != entityType.getKey()) {
			tmp = tmp && getKey().equals(entityType.getKey());
			return tmp;
		}
		return false;
	}

	/**
	 * Integer.MIN_VALUE means "not yet computed"; a hash that itself equals MIN_VALUE is simply
	 * recomputed on each call.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	@Override
	public int hashCode() {
		// Hashes "<runtime class name>:<key>:". For key "person" on EntityType this is
		// "ir.galnemex.commons.cm.model.entity_type.EntityType:person:".
		if (Integer.MIN_VALUE == this.hashCode_) {
			StringBuilder hashStr = new StringBuilder();
			hashStr.append(getClass().getName() + ":");
			if (null == getKey()) {
				// Without a key, the identity hash is returned and nothing is cached, matching
				// equals, which treats keyless instances as distinct.
				return super.hashCode();
			} else {
				hashStr.append(getKey().toString() + ":");
			}

			this.hashCode_ = hashStr.toString().hashCode();
		}
		return this.hashCode_;
	}

	/**
	 * Hook that subclasses extend; for the base alone, id 7 prints as "EntityType{id: 7}" via
	 * toString.
	 */
	protected String toStringData() {
		return "id: " + getId();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toStringData() + "}";
	}

}
