/*
 * Servlet filter that logs each HTTP request and its response through a pluggable RequestLogger
 * unless the request matches the ignore list. doFilter wraps the request and response, then writes
 * the request line with user and body before calling the chain. Afterwards it writes the response
 * line with status, captured body and any exception. An exception from the chain is held until the
 * response is logged, then rethrown.
 */
package ir.galnemex.commons.api.logfilter;

import ir.galnemex.commons.util.string.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;

public class RequestLoggerFilter implements Filter {
    private static final transient Logger logger = Logger.getLogger(RequestLoggerFilter.class);

    public static final String USER_ANONYMOUS = "ANONYMOUS";

    /**
     * Request bodies longer than this many bytes are cut to it before logging; response bodies are
     * not limited here.
     */
    private static final int MAX_REQUEST_BODY_SIZE = 300;

    // ***********************
    // *** private elements
    // ***********************

    private RequestLogger requestLogger;
    private Set<String> ignoreList;

    // ***********************
    // *** Override methods
    // ***********************

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        logger.debug("initialized.");
    }

    // ***********************
    // *** Properties
    // ***********************

    public void setRequestLogger(RequestLogger requestLogger) {
        this.requestLogger = requestLogger;
    }

    public void setIgnoreList(String ignoreList) {
        // Spaces are removed and entries split on commas, so "users-GET, *-OPTIONS" becomes the
        // set {users-GET, *-OPTIONS}.
        this.ignoreList = new HashSet<String>(Arrays.asList(ignoreList.replace(" ", "").split(",")));
    }

    public Set<String> getIgnoreList() {
        // Nothing is ignored until setIgnoreList has been called.
        if (ignoreList == null) {
            return new HashSet<String>();
        }
        return ignoreList;
    }

    public boolean isInIgnoreList(MultiReadHttpServletRequest request) {
        String method = request.getMethod().toUpperCase();
        // An entry of the form *-METHOD ignores that HTTP method on every path.
        if (getIgnoreList().contains("*-" + method)) {
            return true;
        }

        {
            // With a limit of 5, /app/api/users/7 splits into "", app, api, users and 7, so index
            // 3 is users. A short path such as /app/api yields only three parts and is always
            // logged.
            String[] url_split = request.getRequestURI().toString().split("/", 5);
            if (url_split.length < 4) {
                return false;
            }

            if (getIgnoreList().contains(url_split[3] + '-' + method)) {
                return true;
            }

            // A segment-* entry ignores every method on that segment. The segment match is
            // case-sensitive, while the method was upper-cased above.
            if (getIgnoreList().contains(url_split[3] + "-*")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void destroy() {
        if (requestLogger != null) {
            requestLogger.destroy();
        }
        logger.debug("destroyed.");
    }

    // ***********************
    // *** Main Implementation
    // ***********************

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest((HttpServletRequest) request);

        boolean logFlag = shouldLog(multiReadRequest);
        // When logging is off, no buffer is created and the wrapper receives null in its place.
        ByteArrayOutputStream baos = (logFlag ?
                new ByteArrayOutputStream() :
                null);
        LoggingResponseWrapper responseWrapper = new LoggingResponseWrapper((HttpServletResponse) response, baos);

        String username = null;
        if (logFlag) {
            username = getUsername(multiReadRequest);
            /* ****** write request... */
            byte[] body = getRequestBytes(multiReadRequest);
            writeRequest(multiReadRequest, username, body);
        }

        Exception ex = null;
        try {
            // Downstream filters and servlets get the wrappers, including the request whose body
            // was already read for logging.
            chain.doFilter(multiReadRequest, responseWrapper);
        } catch (Exception exp) {
            // Catching here lets the response still be logged with the exception's stack trace
            // before the exception propagates.
            ex = exp;
        }

        if (logFlag) {
            int responseStatus = responseWrapper.getStatus();
            byte[] responseBody = baos.toByteArray();
            IOUtils.closeQuietly(baos);
            // write response log...
            writeResponse(multiReadRequest, username, ex, responseStatus, responseBody);
        }

        if (ex != null) {
            // Each rethrown exception gets its own type back through a cast.
            if (ex instanceof ServletException) {
                throw (ServletException) ex;
            } else if (ex instanceof IOException) {
                throw (IOException) ex;
            } else if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
        }
    }


    protected void writeRequest(MultiReadHttpServletRequest multiReadRequest, String username, byte[] body) {
        requestLogger.writeRequestLog(multiReadRequest, username, body);
    }

    protected
    void writeResponse(MultiReadHttpServletRequest multiReadRequest, String username, Exception ex, int responseStatus, byte[] responseBody) {
        requestLogger.writeResponseLog(multiReadRequest, username, responseStatus, responseBody, ex);
    }

    protected boolean shouldLog(MultiReadHttpServletRequest request) {
        return !isInIgnoreList(request);
    }

    private byte[] getRequestBytes(HttpServletRequest request) {
        byte[] body = null;
        byte[] tempBody = null;
        try {
            tempBody = IOUtils.toByteArray(request.getInputStream());

            String contentType = request.getContentType();

            if (contentType != null) {
                contentType = contentType.toLowerCase();
                // Only JSON and text content types are kept. For any other type, or a missing one,
                // the body is logged as null even though the stream was read.
                if (contentType.contains("application/json") || contentType.contains("text/")) {
                    body = tempBody;
                }
            }
        } catch (Exception e) {
            // If the read fails, the request is still logged, but without a body.
            e.printStackTrace();
        }

        if (body != null && body.length > MAX_REQUEST_BODY_SIZE) {
            // A 1000-byte JSON body, for example, is passed to ByteUtils.truncate with the
            // 300-byte limit.
            return ByteUtils.truncate(body, MAX_REQUEST_BODY_SIZE);
        }

        return body;
    }

    private String getUsername(HttpServletRequest request) {
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        // A null name from the authentication is logged as ANONYMOUS.
        if (username == null) {
            username = USER_ANONYMOUS;
        }
        return username;
    }

}
