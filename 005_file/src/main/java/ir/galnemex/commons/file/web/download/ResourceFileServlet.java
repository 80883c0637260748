/*
 * Servlet that serves static files from a directory named by its "basePath" init parameter. It
 * resolves that parameter to a real path and checks that the path is an existing, readable
 * directory before building a ResourceFileManager over it. A bad setting stops initialisation with
 * a ServletException that names the parameter.
 */
package ir.galnemex.commons.file.web.download;

import java.io.File;

import javax.servlet.ServletException;

/**
 * Serving resource files
 */
public class ResourceFileServlet extends ManagedFileServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Init parameter holding a context-relative directory path.
	 */
	private static final String BASE_PATH_PARAM_NAME = "basePath";

	@Override
	protected IFileManager<IFile> createFileManager() throws ServletException {
		final String basePathParam = getInitParameter(BASE_PATH_PARAM_NAME);
		if (isEmpty(basePathParam)) {
			throw new ServletException(getServletName() + " init param '" + BASE_PATH_PARAM_NAME + "' is required.");
		}
		// getRealPath returns null when the container cannot map the path to the file system, for
		// example when the application runs from an unexpanded archive.
		final String basePath = getServletContext().getRealPath(basePathParam);
		if (isEmpty(basePath)) {
			throw new ServletException(getServletName() + " init param '" + BASE_PATH_PARAM_NAME + "' with value'"
					+ basePathParam + "' is not resulting in a valid path.");
		}

		final File path = new File(basePath);
		if (!path.exists()) {
			throw new ServletException(getServletName() + " init param '" + BASE_PATH_PARAM_NAME + "' with value '"
					+ basePathParam + "', is refering to path '" + basePath
					+ "' which does actually not exist in file system.");
		}
		// A regular file is rejected here, because the manager resolves request paths beneath this
		// directory.
		if (!path.isDirectory()) {
			throw new ServletException(getServletName() + " init param '" + BASE_PATH_PARAM_NAME + "' with value '"
					+ basePathParam + "', is refering to path '" + basePath
					+ "' which is actually not a directory in file system.");
		}
		if (!path.canRead()) {
			throw new ServletException(getServletName() + " init param '" + BASE_PATH_PARAM_NAME + "' with value '"
					+ basePathParam + "', is refering to path '" + basePath
					+ "' which is actually not readable in file system.");
		}

		// ResourceFileManager is an IFileManager of FileIFileAdapter, not of IFile, so the cast
		// goes through a wildcard type.
		return (IFileManager<IFile>) (IFileManager<?>) new ResourceFileManager(basePath);
	}
}
