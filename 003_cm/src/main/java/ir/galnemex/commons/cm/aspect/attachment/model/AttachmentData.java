package ir.galnemex.commons.cm.aspect.attachment.model;

/**
 * One attachment value of an entity instance. "hash" holds the temporary upload reference on input and
 * the stored file's hash string once saved; file name and download link are filled in on output.
 */
public class AttachmentData {

	private String hash;
	private String title;
	private String fileName;
	private String downloadLink;

	public AttachmentData() {
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	@Override
	public String toString() {
		return "AttachmentData [hash=" + hash + ", title=" + title + ", fileName=" + fileName + "]";
	}

}
