/*
 * Serves stored files by giving ManagedFileServlet the file part's FileManager; everything else is
 * inherited from that servlet.
 */
package ir.galnemex.commons.app;

import ir.galnemex.commons.file.model.web.FileManager;
import ir.galnemex.commons.file.web.download.IFile;
import ir.galnemex.commons.file.web.download.IFileManager;
import ir.galnemex.commons.file.web.download.ManagedFileServlet;

/**
 * Serves the stored files at the links that AbstractFile.generateURL makes:
 * files/{name}?mode=...&amp;fcode=...&amp;fid=...
 */
public class StoredFileServlet extends ManagedFileServlet {

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings("unchecked")
	protected IFileManager<IFile> createFileManager() {
		// The cast through the wildcard type is what lets FileManager be returned as
		// IFileManager<IFile>.
		return (IFileManager<IFile>) (IFileManager<?>) new FileManager();
	}

}
