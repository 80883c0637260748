package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.AbstractFile;

import java.io.Serializable;

public abstract class BaseAbstractFile  implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REF = "AbstractFile";
	public static final String PROP_ID = "id";
	public static final String PROP_HASH_CODE_STRING = "hashCodeString";


	/**
	 * Integer.MIN_VALUE marks the hash as not yet computed; setId puts this marker back.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	// primary key
	private Long id;

	// fields
	private String hashCodeString;

	public Long getId() {
		return this.id;
	}

	/**
	 * Set the unique identifier of this object
	 * @param id the new ID
	 */
	public void setId(Long id) {
		this.id = id;
		this.hashCode_ = Integer.MIN_VALUE;
	}

	/**
	 * Return the value associated with the hashCodeString column.
	 * @return the current value
	 */
	public String getHashCodeString() {
		return hashCodeString;
	}

	/**
	 * Set the value related to the hashCodeString column.
	 * @param hashCodeString the new value
	 */
	public void setHashCodeString(String hashCodeString) {
		this.hashCodeString = hashCodeString;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		// Any AbstractFile matches here. Equality rests only on the id, so objects with a null id
		// equal only themselves.
		if (!(obj instanceof AbstractFile)) return false;
		else {
			AbstractFile abstractFile = (AbstractFile) obj;
			if (null != this.getId() && null != abstractFile.getId()) {
				return this.getId().equals(abstractFile.getId());
			}
			return false;
		}
	}


	@Override
	public int hashCode() {
		// With no id, the identity hash is returned and nothing is cached, so the value changes
		// once an id is set.
		if (Integer.MIN_VALUE == this.hashCode_) {
			if (null == this.getId())
				return super.hashCode();
			else {
				// The runtime class name is included, so equal ids in different classes hash
				// apart. For example, id 42 hashes the string "<class name>:42".
				String hashStr = this.getClass().getName() + ":" + this.getId().hashCode();
				this.hashCode_ = hashStr.hashCode();
			}
		}
		return this.hashCode_;
	}


}
