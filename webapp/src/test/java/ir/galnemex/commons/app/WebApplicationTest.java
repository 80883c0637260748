/*
 * Integration test that starts an in-memory Mongo server and a Jetty server serving
 * src/main/webapp, each on a port the OS picks, then checks authentication and authorization over
 * plain HTTP. start must run first because it sets base, which request builds every URL from.
 * request turns off redirects, so the test can read the login's 302 status and its Set-Cookie
 * header.
 */
package ir.galnemex.commons.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.EvalMemoryBackend;

/**
 * Starts the program as web.xml wires it (on the MongoDB stand-in and the machine's PostgreSQL),
 * signs in with the form login and reads the event log through Jersey.
 */
public class WebApplicationTest {

	private static MongoServer mongo;
	private static Server jetty;
	private static String base;

	private static int freePort() throws Exception {
		// Binding port 0 makes the OS choose an unused port; the socket closes before the number
		// is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		int mongoPort = freePort();
		mongo = new MongoServer(new EvalMemoryBackend());
		mongo.bind("127.0.0.1", mongoPort);
		// Set before jetty.start, so configuration read at web-app startup already sees these
		// values.
		System.setProperty("mongo.port", String.valueOf(mongoPort));
		System.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/test");

		int port = freePort();
		jetty = new Server(port);
		WebAppContext webApp = new WebAppContext();
		webApp.setResourceBase("src/main/webapp");
		webApp.setContextPath("/commons");
		// Classes on the test classpath are found before the web app's own libraries.
		webApp.setParentLoaderPriority(true);
		jetty.setHandler(webApp);
		jetty.start();
		base = "http://127.0.0.1:" + port + "/commons";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		mongo.shutdown();
	}

	private static HttpURLConnection request(String method, String path, String cookie, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Without this, the 302 after login would be followed and its Set-Cookie header would be
		// lost.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	private static String body(HttpURLConnection connection) throws Exception {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				res.write(buffer, 0, n);
		}
		return new String(res.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void signedInUserReadsTheEventLogThroughJersey() throws Exception {
		// With no session cookie, the API answers 401 rather than redirecting to the login page.
		assertEquals(401, request("GET", "/api/event_log/items", null, null).getResponseCode());

		HttpURLConnection login = request("POST", "/login", null, "username=admin&password=admin");
		assertEquals(302, login.getResponseCode());
		// Keeps only the name=value pair and drops attributes such as Path.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		HttpURLConnection items = request("GET", "/api/event_log/items?username=admin", cookie, null);
		assertEquals(200, items.getResponseCode());
		assertTrue(body(items).contains("\"type\":\"auth.login\""));
		// "user" is signed in but lacks the eventLog_access authority.
		String userCookie = request("POST", "/login", null, "username=user&password=user").getHeaderField("Set-Cookie")
				.split(";")[0];
		// A signed-in user without the authority gets 403, not 401.
		assertEquals(403, request("GET", "/api/event_log/log_types", userCookie, null).getResponseCode());
	}

}
