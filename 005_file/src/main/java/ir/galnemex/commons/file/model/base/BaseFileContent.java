package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent;
import ir.galnemex.commons.file.model.NativeFile;

import java.io.Serializable;

public abstract class BaseFileContent  implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REF = "FileContent";
	public static final String PROP_LEGACY_DATA = "legacy_data";
	public static final String PROP_FILE = "file";
	public static final String PROP_ID = "id";


	/**
	 * Integer.MIN_VALUE means the hash is not yet computed; setId puts this marker back.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	// primary key
	private Long id;

	// fields
	private byte[] legacy_data;

	// many to one
	private NativeFile file;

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
	 * Return the value associated with the legacy_data column.
	 * @return the current value
	 */
	public byte[] getLegacy_data() {
		return legacy_data;
	}

	/**
	 * Set the value related to the legacy_data column.
	 * @param legacy_data the new value
	 */
	public void setLegacy_data(byte[] legacy_data) {
		// The given array is stored as is, with no copy, so later changes to it show here.
		this.legacy_data = legacy_data;
	}

	public NativeFile getFile() {
		return file;
	}

	/**
	 * Set the value related to the file column.
	 * @param file the new value
	 */
	public void setFile(NativeFile file) {
		this.file = file;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		// Any FileContent, subclasses included, can match. Equality rests only on the id, so
		// objects with a null id equal only themselves.
		if (!(obj instanceof FileContent)) return false;
		else {
			FileContent fileContent = (FileContent) obj;
			if (null != this.getId() && null != fileContent.getId()) {
				return this.getId().equals(fileContent.getId());
			}
			return false;
		}
	}


	@Override
	public int hashCode() {
		// With no id, the identity hash is returned uncached and will change after an id is
		// assigned.
		if (Integer.MIN_VALUE == this.hashCode_) {
			if (null == this.getId())
				return super.hashCode();
			else {
				// The hash comes from the runtime class name plus the id's hash. For example, id 7
				// gives "<class name>:7".
				String hashStr = this.getClass().getName() + ":" + this.getId().hashCode();
				this.hashCode_ = hashStr.hashCode();
			}
		}
		return this.hashCode_;
	}


}
