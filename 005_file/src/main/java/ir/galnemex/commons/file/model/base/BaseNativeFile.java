package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.FileContent;
import ir.galnemex.commons.file.model.NativeFile;

import java.io.Serializable;
import java.util.Date;

/**
 * The id and hashCodeString are inherited from AbstractFile. This class adds the name,
 * contentType, modificationDate, creationDate and size columns and the one-to-one fileContent,
 * whose row points back to this file.
 */
public abstract class BaseNativeFile extends AbstractFile implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String REF = "NativeFile";
	public static final String PROP_NAME = "name";
	public static final String PROP_CONTENT_TYPE = "contentType";
	public static final String PROP_MODIFICATION_DATE = "modificationDate";
	public static final String PROP_CREATION_DATE = "creationDate";
	public static final String PROP_SIZE = "size";
	public static final String PROP_FILE_CONTENT = "fileContent";
	public static final String PROP_ID = "id";


	/**
	 * This cache is separate from the one in AbstractFile. Integer.MIN_VALUE means not yet
	 * computed.
	 */
	private int hashCode_ = Integer.MIN_VALUE;

	// fields
	private String name;
	private String contentType;
	private Date modificationDate;
	private Date creationDate;
	private long size;

	// one to one
	private FileContent fileContent;

	/**
	 * Return the value associated with the name column.
	 * @return the current value
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Set the value related to the name column.
	 * @param name the new value
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the value associated with the contentType column.
	 * @return the current value
	 */
	@Override
	public String getContentType() {
		return contentType;
	}

	/**
	 * Set the value related to the contentType column.
	 * @param contentType the new value
	 */
	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Return the value associated with the modificationDate column.
	 * @return the current value
	 */
	@Override
	public Date getModificationDate() {
		return modificationDate;
	}

	/**
	 * Set the value related to the modificationDate column.
	 * @param modificationDate the new value
	 */
	@Override
	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	/**
	 * Return the value associated with the creationDate column.
	 * @return the current value
	 */
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Set the value related to the creationDate column.
	 * @param creationDate the new value
	 */
	@Override
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Return the value associated with the size column.
	 * @return the current value
	 */
	@Override
	public long getSize() {
		return size;
	}

	/**
	 * Set the value related to the size column.
	 * @param size the new value
	 */
	@Override
	public void setSize(long size) {
		this.size = size;
	}

	public FileContent getFileContent() {
		return fileContent;
	}

	/**
	 * Set the value related to the fileContent association.
	 * @param fileContent the new value
	 */
	public void setFileContent(FileContent fileContent) {
		this.fileContent = fileContent;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (null == obj) return false;
		// Only NativeFile instances match, and only when both ids are non-null and equal.
		if (!(obj instanceof NativeFile)) return false;
		else {
			NativeFile nativeFile = (NativeFile) obj;
			if (null != this.getId() && null != nativeFile.getId()) {
				return this.getId().equals(nativeFile.getId());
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
