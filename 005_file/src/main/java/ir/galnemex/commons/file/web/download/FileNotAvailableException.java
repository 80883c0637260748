/*
 * Checked exception carrying the HTTP status to send when a requested file cannot be served.
 */
package ir.galnemex.commons.file.web.download;

public class FileNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Status code for the response. Managers in this code pass HttpServletResponse.SC_NOT_FOUND,
	 * which is 404.
	 */
	private int errorCode;

	public int getErrorCode() {
		return this.errorCode;
	}

	private void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public FileNotAvailableException(final int errorCode) {
		super();
		setErrorCode(errorCode);
	}

	public FileNotAvailableException(final int errorCode, final String message) {
		super(message);
		setErrorCode(errorCode);
	}

	public FileNotAvailableException(final int errorCode, final Throwable cause) {
		super(cause);
		setErrorCode(errorCode);
	}

	public FileNotAvailableException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		setErrorCode(errorCode);
	}
}
