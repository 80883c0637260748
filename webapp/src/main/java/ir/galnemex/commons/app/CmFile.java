/*
 * Wraps one stored AbstractFile so the content-management part can use it through CmFileInterface.
 * Each getter and setter passes straight to the wrapped file and keeps nothing of its own, so a
 * change made here is a change to that file object. CmUserContext makes these wrappers and unwraps
 * them with getFile when a file is added.
 */
package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.file.model.AbstractFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the content-management part, kept as a stored file of the file part.
 */
public class CmFile implements CmFileInterface {

	private final AbstractFile file;

	public CmFile(AbstractFile file) {
		this.file = file;
	}

	/**
	 * Gives back the wrapped object, for instance so that CmUserContext.addFile can hand it to
	 * AbstractFileMgr.
	 */
	public AbstractFile getFile() {
		return file;
	}

	/**
	 * Relative to the program's root, served by StoredFileServlet.
	 */
	@Override
	public String getDownloadLink() {
		return file.getFileUrl_DownloadMode();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public void setName(String name) {
		file.setName(name);
	}

	@Override
	public void setContent(byte[] content) {
		file.setContent(content);
	}

	@Override
	public byte[] getContent() {
		return file.getContent();
	}

	@Override
	public void setContentType(String contentType) {
		file.setContentType(contentType);
	}

	@Override
	public void setHashCodeString(String hashCodeString) {
		file.setHashCodeString(hashCodeString);
	}

	@Override
	public String getHashCodeString() {
		return file.getHashCodeString();
	}

	@Override
	public InputStream getBinaryStream() throws IOException {
		return file.getBinaryStream();
	}

	@Override
	public long getSize() {
		return file.getSize();
	}

}
