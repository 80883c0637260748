package ir.galnemex.commons.api.logfilter;

/**
 * Sink for request and response entries. destroy releases whatever the sink holds open.
 */
public interface RequestLogger {
    /**
     * @return true if log is written successfully
     */
    boolean writeRequestLog(MultiReadHttpServletRequest request, String username, byte[] requestBody);

    /**
     * @return true if log is written successfully
     */
    boolean writeResponseLog(MultiReadHttpServletRequest request, String username, int responseStatus, byte[] responseBody, Exception ex);

    void destroy();
}
