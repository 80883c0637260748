/*
 * Names the request parameter for the download mode and normalises its value to one of three known
 * modes.
 */
package ir.galnemex.commons.file.web.download;

public class FileDownloadMode {
	public static final String PARAM_NAME_MODE = "mode";
	public static final String MODE_DEFAULT = "default";
	public static final String MODE_VIEW = "view";
	public static final String MODE_DOWNLOAD = "download";

	public static boolean isValid(final String mode) {
		if (mode == null)
			return false;
		// Matching ignores case: "VIEW" is accepted.
		final String m = mode.toLowerCase();
		return MODE_DEFAULT.equals(m) || MODE_VIEW.equals(m) || MODE_DOWNLOAD.equals(m);
	}

	public static String getValid(final String mode) {
		if (mode == null)
			return MODE_DEFAULT;
		// getValid("VIEW") returns "view". Null or an unknown value such as "zip" falls back to
		// "default".
		final String m = mode.toLowerCase();
		if (MODE_DEFAULT.equals(m) || MODE_VIEW.equals(m) || MODE_DOWNLOAD.equals(m))
			return m;
		return MODE_DEFAULT;
	}
}
