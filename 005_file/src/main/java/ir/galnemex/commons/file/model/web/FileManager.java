/*
 * Resolves a download request to a stored file from the "fid" and "fcode" parameters. The hash
 * code in "fcode" is always required and checked first. When an id is also given, it is used only
 * together with a matching hash code. Every failure raises a 404, so a caller cannot tell a
 * missing file from a wrong code. Access checking and final conversion are overridable hooks that
 * do nothing here.
 */
package ir.galnemex.commons.file.model.web;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.logic.AbstractFileMgr;
import ir.galnemex.commons.file.web.download.AbstractFileManager;
import ir.galnemex.commons.file.web.download.FileNotAvailableException;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileManager extends AbstractFileManager<AbstractFile> {
	@Override
	public void getReadyForOpeningBinaryStream(final AbstractFile file) {
	}

	/**
	 * Hook that runs before any parameter is read; throwing here rejects the request.
	 */
	protected void initialAccessChecking(final HttpServletRequest request) throws FileNotAvailableException {
	}

	/**
	 * Hook applied to the resolved file just before it is returned.
	 */
	protected AbstractFile finalConversion(AbstractFile file, final HttpServletRequest request)
			throws FileNotAvailableException {
		return file;
	}

	@Override
	public AbstractFile getFile(final HttpServletRequest request) throws FileNotAvailableException {
		initialAccessChecking(request);
		final String param_id = request.getParameter("fid");
		final String param_code = request.getParameter("fcode");

		if (param_code == null) {
			throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
		}
		// A code that fails the generator's format check is rejected before any database lookup.
		if (!HashCodeGenerator.getInstance().isValid(param_code)) {
			throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
		}

		// With no id, the hash code alone selects the file.
		if (param_id == null) {
			final AbstractFile file = AbstractFileMgr.getInstance().getByHashCodeString(param_code);
			if (file == null) {
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			}
			return finalConversion(file, request);
		} else {
			long id;
			try {
				id = Long.parseLong(param_id);
			} catch (final NumberFormatException e) {
				// A non-numeric id such as "abc" gives the same 404 as a missing file.
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			}

			final AbstractFile file = AbstractFileMgr.getInstance().get(id);
			if (file == null) {
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			}
			// An id alone is not enough: the stored hash code must equal fcode exactly.
			if (!file.getHashCodeString().equals(param_code)) {
				throw new FileNotAvailableException(HttpServletResponse.SC_NOT_FOUND);
			}
			return finalConversion(file, request);
		}
	}

	@Override
	public String getContentType(final AbstractFile file) {
		return file.getContentType();
	}

	@Override
	public void close(final AbstractFile file) {
	}

	@Override
	public void finishThread() {
	}
}
