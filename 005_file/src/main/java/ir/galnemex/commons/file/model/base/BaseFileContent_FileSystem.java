package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent;
import ir.galnemex.commons.file.model.FileContent_FileSystem;

import java.io.Serializable;

/**
 * The id and its accessors are inherited from FileContent. This class adds the fsName and
 * editCounter columns.
 */
public abstract class BaseFileContent_FileSystem extends FileContent implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REF = "FileContent_FileSystem";
	public static final String PROP_EDIT_COUNTER = "editCounter";
	public static final String PROP_ID = "id";
	public static final String PROP_FS_NAME = "fsName";


	/**
	 * This cache is separate from the one in FileContent. Integer.MIN_VALUE means not yet
	 * computed.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	// fields
	private String fsName;
	/**
	 * As a primitive int, this starts at 0 and can never be null.
	 */
	private int editCounter;

	/**
	 * Return the value associated with the fsName column.
	 * @return the current value
	 */
	public String getFsName() {
		return fsName;
	}

	/**
	 * Set the value related to the fsName column.
	 * @param fsName the new value
	 */
	public void setFsName(String fsName) {
		this.fsName = fsName;
	}

	/**
	 * Return the value associated with the editCounter column.
	 * @return the current value
	 */
	public int getEditCounter() {
		return editCounter;
	}

	/**
	 * Set the value related to the editCounter column.
	 * @param editCounter the new value
	 */
	public void setEditCounter(int editCounter) {
		this.editCounter = editCounter;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		// Only FileContent_FileSystem instances match, and only when both ids are non-null and
		// equal.
		if (!(obj instanceof FileContent_FileSystem)) return false;
		else {
			FileContent_FileSystem fileContent_FileSystem = (FileContent_FileSystem) obj;
			if (null != this.getId() && null != fileContent_FileSystem.getId()) {
				return this.getId().equals(fileContent_FileSystem.getId());
			}
			return false;
		}
	}


	@Override
	public int hashCode() {
		// While the id is null, the identity hash is returned uncached, so it changes after an id
		// is set.
		if (Integer.MIN_VALUE == this.hashCode_) {
			if (null == this.getId())
				return super.hashCode();
			else {
				// The hash is built from the runtime class name plus the id's hash, for example
				// "<class name>:5" for id 5.
				String hashStr = this.getClass().getName() + ":" + this.getId().hashCode();
				this.hashCode_ = hashStr.hashCode();
			}
		}
		return this.hashCode_;
	}


}
