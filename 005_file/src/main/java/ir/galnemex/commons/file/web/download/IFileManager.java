/*
 * Contract a servlet uses to resolve a request to a file, learn its content type, prepare it for
 * streaming and release it.
 */
package ir.galnemex.commons.file.web.download;

import javax.servlet.http.HttpServletRequest;

public interface IFileManager<File extends IFile> {
	void setOwningServlet(ManagedFileServlet managedFileServlet);

	File getFile(final HttpServletRequest request) throws FileNotAvailableException;

	String getContentType(final File file);

	void getReadyForOpeningBinaryStream(final File file);

	void close(final File file);

	void finishThread();
}
