/*
 * Contract for the filter's loggers: a per-request gate, separate request and response entries,
 * and resource release when the filter shuts down.
 */
package ir.galnemex.commons.api.logfilter;

public interface RequestLogger {
	public boolean shouldLog(MultiReadHttpServletRequest multiReadRequest);

	public boolean writeRequestLog(MultiReadHttpServletRequest request, String username, byte[] requestBody);

	public boolean writeResponseLog(MultiReadHttpServletRequest request, String username, int responseStatus, byte[] baos, Exception ex);

	public void destroy();
}
