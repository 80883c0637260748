/*
 * Servlet filter that gives each request an execution context for the length of the filter chain.
 * doFilter acquires the current context from the injected ExecutionContextHolder and tags it with
 * source "filter". It fills in the client IP, the authenticated username and a timestamp, runs the
 * rest of the chain, and disposes the context in a finally block. The holder must be set through
 * setExecutionContextHolder before the first request, and the protected helpers let subclasses
 * change what goes into the context.
 */
package ir.galnemex.commons.api.execution_context;

import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;

public class ExecutionContextFilter implements Filter {

    private static final transient Logger logger = Logger.getLogger(ExecutionContextFilter.class);

    private ExecutionContextHolder executionContextHolder;

    /* ********* Abstract methods implementation ********* */

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        logger.debug("initialized.");
    }

    @Override
    public void destroy() {
        logger.debug("destroyed.");
    }

    /* ********* Properties ********* */

    public void setExecutionContextHolder(ExecutionContextHolder executionContextHolder) {
        this.executionContextHolder = executionContextHolder;
    }

    /* ********* Functionality ********* */

    protected String getUsername(ServletRequest request) {
        // The name comes from Spring Security's current context, so an Authentication must already
        // be set when this filter runs.
        return SecurityContextHolder.getContext().getAuthentication().getName();
    }

    protected String getIpAddress(ServletRequest request) {
        return request.getRemoteAddr();
    }

    protected void initExecutionContext(ServletRequest request, ServletResponse response, ExecutionContext c) {
        c.setIpAddress(getIpAddress(request));
        c.setUsername(getUsername(request));
        c.setTimestamp(new Date());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            ExecutionContext currentExecutionContext = executionContextHolder.acquireAndGetCurrentExecutionContext();
            currentExecutionContext.setSource("filter");
            initExecutionContext(request, response, currentExecutionContext);

            chain.doFilter(request, response);
        } finally {
            // Runs even when initialization or the chain throws, so each acquire is paired with a
            // dispose.
            executionContextHolder.disposeCurrentExecutionContext();
        }
    }
}
