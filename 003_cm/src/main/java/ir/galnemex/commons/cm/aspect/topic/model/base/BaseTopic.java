/*
 * Serializable topic record holding identity (id, extuid), name, secret level, a deleted flag,
 * position among siblings, and the parent and child links that form the tree. String constants
 * give property names plus table and column names for persistence mapping. Equality and hashing
 * rest on extuid alone, with the hash cached in a field that is cleared whenever id or extuid is
 * set. The children list is created lazily, and getCreatedChildren is the path that guarantees a
 * non-null list.
 */
package ir.galnemex.commons.cm.aspect.topic.model.base;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseTopic implements Serializable {

	// Constants
	private static final long serialVersionUID = 1L;

	public static final String REF = "Topic";
	public static final String PROP_ID = "id";
	public static final String PROP_EXTUID = "extuid";
	public static final String PROP_NAME = "name";
	public static final String PROP_SECRET_LEVEL = "secretLevel";
	public static final String PROP_DELETED = "deleted";
	public static final String PROP_INDEX_IN_PARENT = "indexInParent";
	public static final String PROP_PARENT = "parent";
	public static final String PROP_CHILDREN = "children";

	// Mapping
	public static final String TABLE = "commons_cm.TOPICS";
	public static final String PROPCOLUMN_ID = "id";
	public static final String PROPCOLUMN_EXTUID = "extuid";
	public static final String PROPCOLUMN_NAME = "name";
	public static final String PROPCOLUMN_SECRET_LEVEL = "secretLevel";
	public static final String PROPCOLUMN_DELETED = "deleted";
	public static final String PROPCOLUMN_INDEX_IN_PARENT = "indexInParent";
	/**
	 * The parent link is stored under its own column name, unlike the other properties, whose
	 * column names match their property names.
	 */
	public static final String PROPCOLUMN_PARENT = "parentId";

	// Generic Data
	private int hashCode_ = Integer.MIN_VALUE;

	// Simple Properties
	private Long id;
	private String extuid;
	private String name;
	private int secretLevel;
	private boolean deleted;
	private Integer indexInParent;

	// Many-to-One Aggregated Properties
	private Topic parent;
	// One-to-Many Aggregate Properties
	private List<Topic> children;

	// Getters & Setters
	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getExtuid() {
		return this.extuid;
	}

	public void setExtuid(String extuid) {
		this.extuid = extuid;
		this.hashCode_ = Integer.MIN_VALUE;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSecretLevel() {
		return this.secretLevel;
	}

	public void setSecretLevel(int secretLevel) {
		this.secretLevel = secretLevel;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getIndexInParent() {
		return this.indexInParent;
	}

	public void setIndexInParent(Integer indexInParent) {
		this.indexInParent = indexInParent;
	}

	public Topic getParent() {
		return this.parent;
	}

	public void setParent(Topic parent) {
		this.parent = parent;
	}

	public List<Topic> getChildren() {
		return this.children;
	}

	public void setChildren(List<Topic> children) {
		this.children = children;
	}

	public List<Topic> getCreatedChildren() {
		// Installs an empty list on first use so that later adds land in the stored list rather
		// than in a throwaway one.
		if (null == this.getChildren())
			this.setChildren(new ArrayList<>());
		return this.getChildren();
	}

	public void addToChildren(Topic topic) {
		this.getCreatedChildren().add(topic);
	}

	@Deprecated
	public final void addTochildren(final Topic topic) {
		this.addToChildren(topic);
	}

	public void removeFromChildren(Topic topic) {
		// With no list yet there is nothing to remove, so no list is created here.
		if (null != this.getChildren())
			this.getChildren().remove(topic);
	}

	/**
	 * Returns true if both of the given objects are equal to one another.
	 * Otherwise, this method will return false.
	 * 
	 * @return True if the given <code>obj</code> is equal to this object.
	 *         False, otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (null == obj)
			return false;
		if (!(obj instanceof Topic))
			return false;
		Topic topic = (Topic) obj;
		boolean isEqual = true;
		// A topic without extuid equals nothing but itself, since the identity check above is the
		// only way it can match.
		if (null == this.getExtuid() || null == topic.getExtuid())
			return false;
		isEqual = isEqual && this.getExtuid().equals(topic.getExtuid());
		return isEqual;
	}

	/**
	 * Returns an Integer hash code for this object.
	 * 
	 * @return Integer hash code value for this object.
	 */
	@Override
	public int hashCode() {
		if (Integer.MIN_VALUE == this.hashCode_) {
			StringBuilder hashStr = new StringBuilder();
			hashStr.append(this.getClass().getName() + ":");
			// Without extuid the identity hash is returned and nothing is cached, so once extuid
			// is set the content-based hash takes over.
			if (null == this.getExtuid())
				return super.hashCode();
			hashStr.append(this.getExtuid().toString() + ":");
			// The string joins the runtime class name and the extuid, each followed by a colon,
			// and its String hash becomes the cached value.
			this.hashCode_ = hashStr.toString().hashCode();
		}
		return this.hashCode_;
	}

	/**
	 * Returns a String of important fields that can be used in all toString
	 * methods. Subclasses can override this method to add new fields.
	 * 
	 */
	protected String toStringData() {
		return "id: " + this.getId();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "{" + this.toStringData() + "}";
	}
}
