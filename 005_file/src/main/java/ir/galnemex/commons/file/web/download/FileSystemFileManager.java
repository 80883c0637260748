/*
 * Base for managers that serve plain files from disk. Subclasses map a request to a File, and this
 * class wraps it in a FileIFileAdapter and closes that adapter when done.
 */
package ir.galnemex.commons.file.web.download;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class FileSystemFileManager extends AbstractFileManager<FileIFileAdapter> {
	protected abstract File getFSFile(HttpServletRequest request) throws FileNotAvailableException;

	@Override
	public FileIFileAdapter getFile(final HttpServletRequest request) throws FileNotAvailableException {
		final File file = getFSFile(request);
		// A null result, a missing path or a directory all give 404; only a regular file is
		// served.
		if (file != null && file.isFile()) {
			return new FileIFileAdapter(file);
		} else {
			throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	public void getReadyForOpeningBinaryStream(final FileIFileAdapter file) {
	}

	@Override
	public String getContentType(final FileIFileAdapter file) {
		// Returns no content type.
		return null;
	}

	@Override
	public void close(final FileIFileAdapter file) {
		// Null-tolerant, so close can run even when getFile failed.
		if (file != null) {
			file.close();
		}
	}

	@Override
	public void finishThread() {
	}
}
