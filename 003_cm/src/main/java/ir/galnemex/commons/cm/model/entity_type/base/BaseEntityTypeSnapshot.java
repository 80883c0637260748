/*
 * Persistent snapshot of an entity type's raw and processed JSON schema, with revision, creator,
 * creation date and owning entity type. Identity rests on extuid. equals compares extuids, and
 * hashCode caches a hash of the class name plus extuid, which setExtuid and setId reset. Column
 * names equal property names except the owning type's foreign key.
 */
package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;

import java.io.Serializable;
import java.util.Date;

public abstract class BaseEntityTypeSnapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	// Entity type information

	public static final String REF = "EntityTypeSnapshot";

	// Properties

	public static final String PROP_ID = "id";
	public static final String PROP_EXTUID = "extuid";
	public static final String PROP_RAW_JSON_SCHEMA = "rawJsonSchema";
	public static final String PROP_CREATOR_USERNAME = "creatorUsername";
	public static final String PROP_CREATION_DATE = "creationDate";
	public static final String PROP_PROCESSED_JSON_SCHEMA = "processedJsonSchema";
	public static final String PROP_REVISION = "revision";
	public static final String PROP_ENTITY_TYPE = "entityType";

	// Table

	public static final String TABLE = "commons_cm.ENTITY_TYPE_SNAPSHOTS";

	// =========================================================================
	// |||||||||||||||||||||| DO NOT MODIFY THIS SECTION ||||||||||||||||||||||
	// =========================================================================

	// Property to column map

	public static final String PROPCOLUMN_ID = PROP_ID;
	public static final String PROPCOLUMN_EXTUID = PROP_EXTUID;
	public static final String PROPCOLUMN_RAW_JSON_SCHEMA = PROP_RAW_JSON_SCHEMA;
	public static final String PROPCOLUMN_CREATOR_USERNAME = PROP_CREATOR_USERNAME;
	public static final String PROPCOLUMN_CREATION_DATE = PROP_CREATION_DATE;
	public static final String PROPCOLUMN_PROCESSED_JSON_SCHEMA = PROP_PROCESSED_JSON_SCHEMA;
	public static final String PROPCOLUMN_REVISION = PROP_REVISION;
	/**
	 * The owning entity type is stored in column "entityTypeId".
	 */
	public static final String PROPCOLUMN_ENTITY_TYPE = PROP_ENTITY_TYPE + "Id";

	// -----------------------------------------------------------------------

	private long id;
	private String extuid;
	private String rawJsonSchema;
	private String creatorUsername;
	private Date creationDate;
	private String processedJsonSchema;
	private int revision;
	private EntityType entityType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
		// Resetting to the sentinel makes hashCode recompute on its next call.
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getExtuid() {
		return extuid;
	}

	public void setExtuid(String extuid) {
		this.extuid = extuid;
		// The extuid feeds hashCode, so the cached value is dropped here.
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getRawJsonSchema() {
		return rawJsonSchema;
	}

	public void setRawJsonSchema(String rawJsonSchema) {
		this.rawJsonSchema = rawJsonSchema;
	}

	public String getCreatorUsername() {
		return creatorUsername;
	}

	public void setCreatorUsername(String creatorUsername) {
		this.creatorUsername = creatorUsername;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getProcessedJsonSchema() {
		return processedJsonSchema;
	}

	public void setProcessedJsonSchema(String processedJsonSchema) {
		this.processedJsonSchema = processedJsonSchema;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		// Only EntityTypeSnapshot instances can match, and only by extuid.
		if (!(obj instanceof EntityTypeSnapshot)) {
			return false;
		}

		EntityTypeSnapshot entityTypeSnapshot = (EntityTypeSnapshot) obj;
		boolean tmp = true;
		// Both extuids must be non-null. Otherwise the result is false unless the two are the same
		// object.
		if (null != getExtuid() && null != entityTypeSnapshot.getExtuid()) {
			tmp = tmp && getExtuid().equals(entityTypeSnapshot.getExtuid());
			return tmp;
		}
		return false;
	}

	/**
	 * Integer.MIN_VALUE marks the hash as not yet computed.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	@Override
	public int hashCode() {
		// Hashes "<runtime class name>:<extuid>:". For extuid "a1" on EntityTypeSnapshot this is
		// "ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot:a1:".
		if (Integer.MIN_VALUE == this.hashCode_) {
			StringBuilder hashStr = new StringBuilder();
			hashStr.append(getClass().getName() + ":");
			if (null == getExtuid()) {
				// Without an extuid, the identity hash is returned uncached, which keeps it
				// consistent with equals.
				return super.hashCode();
			} else {
				hashStr.append(getExtuid().toString() + ":");
			}

			this.hashCode_ = hashStr.toString().hashCode();
		}
		return this.hashCode_;
	}

	/**
	 * Hook for subclasses; snapshot id 3 prints as "EntityTypeSnapshot{id: 3}" through toString.
	 */
	protected String toStringData() {
		return "id: " + getId();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + toStringData() + "}";
	}

}
