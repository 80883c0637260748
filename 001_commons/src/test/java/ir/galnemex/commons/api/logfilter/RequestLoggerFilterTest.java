/*
 * Starts a Spring context holding the execution-context holder and the logging filter, and
 * replaces the filter's logger with one that keeps every line in a list. Each test runs doFilter
 * with a mock request and a lambda chain, then compares the logged lines. tearDown disposes the
 * thread's execution context before closing the context, so a username set in one test does not
 * leak into another test on the same thread.
 */
package ir.galnemex.commons.api.logfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.execution_context.ExecutionContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RequestLoggerFilterTest {

	/** Keeps the lines it is given. */
	private static class RecordingLogger extends AbstractRequestLogger {
		/**
		 * Lines stay in the order they were written; tests index into this list.
		 */
		final List<String> lines = new ArrayList<String>();

		@Override
		protected void write(String log) {
			lines.add(log);
		}

		@Override
		public void destroy() {
		}
	}

	private AnnotationConfigApplicationContext context;
	private RequestLoggerFilter filter;
	private RecordingLogger logger = new RecordingLogger();

	@Before
	public void setUp() {
		context = new AnnotationConfigApplicationContext(ExecutionContextHolder.class, RequestLoggerFilter.class);
		filter = context.getBean(RequestLoggerFilter.class);
		filter.setRequestLogger(logger);
	}

	@After
	public void tearDown() {
		// Needs the bean from the still-open context, so it must come before close.
		context.getBean(ExecutionContextHolder.class).disposeCurrentExecutionContext();
		context.close();
	}

	private static MockHttpServletRequest request(String method, String uri, String contentType, String body) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setContentType(contentType);
		// getBytes uses the platform charset; every body here is ASCII, so the bytes are the same
		// in UTF-8.
		request.setContent(body.getBytes());
		return request;
	}

	@Test
	public void requestAndResponseAreLoggedAndTheBodyStillReachesTheChain() throws Exception {
		// The username set on the thread's context appears as USER in both log lines.
		context.getBean(ExecutionContextHolder.class).acquireAndGetCurrentExecutionContext().setUsername("ali");
		final List<String> bodiesRead = new ArrayList<String>();
		FilterChain chain = (req, res) -> {
			// The chain reads the body twice, first through the reader and then through the
			// stream; both yield the full text only if the filter passes on a re-readable request.
			bodiesRead.add(IOUtils.toString(req.getReader()));
			bodiesRead.add(IOUtils.toString(req.getInputStream(), "UTF-8"));
			((javax.servlet.http.HttpServletResponse) res).setStatus(201);
			res.getWriter().print("done");
			// The flush makes "done" reach the mock response and the filter's copy before the
			// filter writes the response line.
			res.getWriter().flush();
		};
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request("POST", "/ctx/api/users", "application/json", "{\"a\":\n1}"), response, chain);

		assertEquals(Arrays.asList("{\"a\":\n1}", "{\"a\":\n1}"), bodiesRead);
		assertEquals("done", response.getContentAsString());
		// The newline in the request body is logged as the two characters backslash and n, and the
		// request line comes before the response line.
		assertEquals(Arrays.asList(
				"Request : URL: \"/ctx/api/users\", METHOD: \"POST\", IP: 127.0.0.1, USER: ali, BODY: {\"a\":\\n1}",
				"Response: URL: \"/ctx/api/users\", METHOD: \"POST\", IP: 127.0.0.1, USER: ali, ResponseStatus: 201, BODY: done"),
				logger.lines);
	}

	@Test
	public void ignoredRequestsAndNonTextualOrLongBodies() throws Exception {
		// "users-GET" silences GET on /ctx/api/users/1, and "*-OPTIONS" silences OPTIONS on any
		// path, so neither call below logs anything.
		filter.setIgnoreList("users-GET, *-OPTIONS");
		FilterChain chain = (req, res) -> res.getWriter().print("ok");
		filter.doFilter(request("GET", "/ctx/api/users/1", "text/plain", ""), new MockHttpServletResponse(), chain);
		filter.doFilter(request("OPTIONS", "/ctx/api/files", "text/plain", ""), new MockHttpServletResponse(), chain);
		assertTrue(logger.lines.isEmpty());

		filter.doFilter(request("PUT", "/ctx/api/files/1", "application/octet-stream", "binary"), new MockHttpServletResponse(), chain);
		assertTrue(logger.lines.get(0).endsWith("USER: ANONYMOUS"));
		char[] longBody = new char[400];
		Arrays.fill(longBody, 'x');
		filter.doFilter(request("GET", "/ctx/api/files/1", "text/plain", new String(longBody)), new MockHttpServletResponse(), chain);
		assertTrue(logger.lines.get(2).endsWith("BODY: " + new String(longBody, 0, 300)));
	}

	@Test
	public void failedRequestIsLoggedWithItsExceptionAndRethrown() throws Exception {
		FilterChain chain = (req, res) -> {
			throw new ServletException("broken");
		};
		try {
			filter.doFilter(request("DELETE", "/ctx/api/users/1", "text/plain", ""), new MockHttpServletResponse(), chain);
			fail();
		} catch (ServletException e) {
			assertEquals("broken", e.getMessage());
		}
		assertTrue(logger.lines.get(1).contains("exceptionStackTrace: javax.servlet.ServletException: broken"));
	}

}
