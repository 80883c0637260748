package ir.galnemex.commons.file.web.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serves the files of the IFileManager that a subclass creates. The manager is created once, in
 * init, and owned by this servlet. Each GET asks it for the file of the request and streams the
 * file's bytes; a FileNotAvailableException is answered with its HTTP status.
 */
public abstract class ManagedFileServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private IFileManager<IFile> fileManager;

	/**
	 * Called once from init; throwing here makes the servlet unavailable.
	 */
	protected abstract IFileManager<IFile> createFileManager() throws ServletException;

	@Override
	public void init() throws ServletException {
		fileManager = createFileManager();
		fileManager.setOwningServlet(this);
	}

	/**
	 * The content type comes from the manager, else from the servlet context by file name, else it
	 * is application/octet-stream. The "mode" parameter "download" asks the browser to save the
	 * file; "view" and "default" show it inline.
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		IFile file = null;
		try {
			file = fileManager.getFile(request);
			String contentType = fileManager.getContentType(file);
			if (isEmpty(contentType)) {
				contentType = getServletContext().getMimeType(file.getName());
			}
			response.setContentType(isEmpty(contentType) ? DEFAULT_CONTENT_TYPE : contentType);
			response.setContentLengthLong(file.getSize());
			response.setDateHeader("Last-Modified", file.getLastModificationTime());
			final String mode = FileDownloadMode.getValid(request.getParameter(FileDownloadMode.PARAM_NAME_MODE));
			final String disposition = FileDownloadMode.MODE_DOWNLOAD.equals(mode) ? "attachment" : "inline";
			response.setHeader("Content-Disposition", disposition + "; filename*=UTF-8''"
					+ URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"));
			fileManager.getReadyForOpeningBinaryStream(file);
			final InputStream in = file.getBinaryStream();
			IOUtils.copy(in, response.getOutputStream());
		} catch (final FileNotAvailableException e) {
			response.sendError(e.getErrorCode());
		} finally {
			fileManager.close(file);
			fileManager.finishThread();
		}
	}

	/**
	 * Checks whether the given <code>String</code> is <code>null</code>, empty or consists only of
	 * whitespace.
	 */
	protected static boolean isEmpty(final String s) {
		return StringUtils.isBlank(s);
	}
}
