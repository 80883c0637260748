/*
 * Servlet filter that limits each remote address to a configured request rate through a
 * MultipleRateLimiter keyed by that address, rejecting requests with 429 when no permit is free at
 * once. init reads the rate from the permitRequestPerSecond init parameter or falls back to the
 * default, and it must run before any doFilter call.
 */
package ir.galnemex.commons.security.ip_throttling;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IpThrottlingFilter implements Filter {

    MultipleRateLimiter limiter;

    private static final String PARAM_PERMIT_REQUEST_PER_SECOND = "permitRequestPerSecond";
    /**
     * The default lets about one request through every ten seconds per address.
     */
    private static final double DEFAULT_PERMIT_REQUEST_PER_SECOND = 0.1;

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	    throws IOException, ServletException {
	String fullIp = getFullIp(request);
	if (limiter.tryAcquire(fullIp))
	    chain.doFilter(request, response);
	else {
	    HttpServletResponse httpResponse = (HttpServletResponse) response;
	    httpResponse.sendError(429);
	}
    }

    /**
     * @return remote address of the request.
     */
    private String getFullIp(ServletRequest request) {
	HttpServletRequest httpRequest = (HttpServletRequest) request;
	// getRemoteAddr gives the connecting address, so clients reaching the server through one proxy
	// share a single limiter.
	String ip = httpRequest.getRemoteAddr();
	return ip;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
	String permitRequestPerSecond = config.getInitParameter(PARAM_PERMIT_REQUEST_PER_SECOND);
	if (permitRequestPerSecond != null)
	    limiter = new MultipleRateLimiter(Double.parseDouble(permitRequestPerSecond));
	else
	    limiter = new MultipleRateLimiter(DEFAULT_PERMIT_REQUEST_PER_SECOND);

    }

}
