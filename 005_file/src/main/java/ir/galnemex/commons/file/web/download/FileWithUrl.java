package ir.galnemex.commons.file.web.download;

/**
 * Implemented by files that generate their own URLs.
 */
public interface FileWithUrl {
	/**
	 * Returns the URL for this file under the given view name.
	 */
	String generateURL(String viewName);
}
