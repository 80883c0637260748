/*
 * Serves files under a fixed base directory, taking the request path info as a path relative to
 * that directory.
 */
package ir.galnemex.commons.file.web.download;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceFileManager extends FileSystemFileManager {
	private String basePath;

	private void setBasePath(final String basePath) {
		this.basePath = basePath;
	}

	public String getBasePath() {
		return this.basePath;
	}

	public ResourceFileManager(final String basePath) {
		setBasePath(basePath);
	}

	@Override
	protected File getFSFile(final HttpServletRequest request) throws FileNotAvailableException {
		final String requestedFile = request.getPathInfo();
		// Without path info, such as a request for the servlet root, nothing is served.
		if (requestedFile == null || requestedFile.trim().isEmpty()) {
			throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
		} else {
			File file;
			try {
				// Path info is URL-decoded as UTF-8 before resolving: "/img/a%20b.png" becomes
				// basePath/img/a b.png.
				file = new File(getBasePath(), URLDecoder.decode(requestedFile, "UTF-8"));
			} catch (final UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this branch is not expected to run.
				throw new RuntimeException("Wrong encoding for URL.", e);
			}
			// Existence is tested before containment. Both failures give the same 404, so the
			// response doesn't show which check failed.
			if (!file.exists()) {
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			}
			// reject paths that escape the base directory (e.g. via "..")
			if (!file.toPath().toAbsolutePath().normalize()
					.startsWith(new File(getBasePath()).toPath().toAbsolutePath().normalize())) {
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			} else {
				return file;
			}
		}
	}

}
