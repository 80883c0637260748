/*
 * Exercises the event-logging module against an in-memory MongoDB server. The server's port
 * reaches the Spring context through the mongo.port system property, so start binds the server
 * before it builds the context. Every test begins with an empty log, because clearLog removes all
 * entries through EventLogDAO. Entries are written in four ways: through EventLogManager, the
 * builder, the entity manager, or raw BasicDBObject documents handed to the DAO. They are read
 * back as Jackson nodes through getList, countLogs, the CSV report and the logged-in time methods.
 * An execution context acquired in a test is disposed in finally, so the next test starts without
 * a current user.
 */
package ir.galnemex.commons.event_logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.bwaldvogel.mongo.MongoServer;
import ir.galnemex.commons.event_logging.api.EventLogService;
import ir.galnemex.commons.event_logging.model.EntityEventLoggable;
import ir.galnemex.commons.event_logging.model.EventLogAccessChecker;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.SimpleEntityRepresentation;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;
import ir.galnemex.commons.event_logging.model.logic.EntityEventLoggableManager;
import ir.galnemex.commons.event_logging.model.logic.EventLogBuilder;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.event_logging.util.TimeUtility;
import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.model.UIDAndDisplayStringProvider;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.mongodb.BasicDBObject;

import stubs.mongo.EvalMemoryBackend;

/**
 * The event-logging part on the in-memory MongoDB stand-in (with eval), with the part's Spring
 * file as the program imports it.
 */
public class EventLogTest {

	/** The program's checker stand-in: only the user "auditor" may read the log. */
	public static class AuditorOnlyAccessChecker implements EventLogAccessChecker {
		@Override
		public void checkAccess(String permission) throws AccessDeniedException {
			String user = ApplicationContextProvider.getInitializedApplicationContext()
					.getBean(ExecutionContextHolder.class).getCurrentExecutionContext().getUsername();
			// The literal comes first, so a null username is refused with AccessDeniedException
			// instead of throwing NullPointerException.
			if (!"auditor".equals(user))
				throw new AccessDeniedException(permission);
		}
	}

	/**
	 * The annotation lists ENTITY_CREATE only, so the entity manager stores create events of this
	 * type and drops its other events.
	 */
	@EntityEventLoggable(entityTypeKey = "invoice", events = { EntityEventLoggable.Event.ENTITY_CREATE })
	public static class Invoice implements UIDAndDisplayStringProvider {
		@Override
		public String getExtuid() {
			// The uid and display string are fixed, so every instance stands for the same entity.
			return "inv-7";
		}

		@Override
		public String getDisplayString() {
			return "Invoice 7";
		}
	}

	/**
	 * Shared by all tests: set once in start and released in stop.
	 */
	private static MongoServer mongo;
	private static ApplicationContext context;
	private static EventLogManager mgr;

	@BeforeClass
	public static void start() {
		mongo = new MongoServer(new EvalMemoryBackend());
		// bind picks the port, and the system property is set before the context is created below,
		// so these two steps must come first.
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		context = ApplicationContextProvider.getApplicationContext("classpath:event_logging-test-context.xml",
				new ApplicationContextInitializer_Config());
		mgr = EventLogManager.getInstance();
	}

	@AfterClass
	public static void stop() {
		// The order is the reverse of start: the context is closed first, then the server it
		// connects to.
		ApplicationContextProvider.destroyTheApplicationContext();
		mongo.shutdown();
	}

	@Before
	public void clearLog() {
		// Because the log is emptied here, the counts and list sizes below see only the current
		// test's own entries.
		EventLogDAO.getInstance().clearAllEventLogs();
	}

	@Test
	public void eventIsLoggedAndReadBack() {
		// addEventLog returns the new entry's uid, which identifies the entry read back below.
		String uid = mgr.addEventLog(Level.INFO, "entity.create", "alice", "10.0.0.7", "created", Status.SUCCEEDED,
				new SimpleEntityRepresentation("doc", "d-1", "Report 1"));

		// Only the username filter is set; every other filter is null.
		ArrayNode items = mgr.getList(null, 1, 10, null, "alice", null, null, null, null, null, null);
		assertEquals(1, items.size());
		JsonNode e = items.get(0);
		assertEquals(uid, e.get("uid").asText());
		assertEquals("entity.create", e.get("type").asText());
		assertEquals("10.0.0.7", e.get("ip_address").asText());
		assertEquals("created", e.get("details").asText());
		assertEquals(Level.INFO.toInt(), e.get("level").asInt());
		assertEquals(Status.SUCCEEDED.getCode(), e.get("status").asInt());
		assertEquals("Report 1", e.get("object").get("display_string").asText());
		// The node read back has no Mongo _id; the uid field identifies the entry instead.
		assertFalse(e.has("_id"));
		// date is held as epoch milliseconds taken when the entry is written, so it lies within a
		// minute of now.
		assertTrue(System.currentTimeMillis() - e.get("date").asLong() < 60000);
		// The object is also kept in its own collection, found by a case-insensitive part of its name.
		assertEquals(1, mgr.findInObjects("doc", "REPORT", 1, 10).size());
	}

	@Test
	public void filtersByLevelRangeStatusAndLiteralIp() {
		// The three entries have level numbers 0, 2 and 3; this first one has no status.
		mgr.addEventLog(Level.TRACE, "t", "bob", "1.1.1.1", "a");
		String info = mgr.addEventLog(Level.INFO, "t", "bob", "1.1.1.1", "b", Status.SUCCEEDED);
		mgr.addEventLog(Level.FATAL, "t", "bob", "1.1.1.1", "c", Status.FAILED);

		// The range INFO to FATAL covers numbers 2 to 3, so the INFO and FATAL entries match and
		// TRACE (0) is left out.
		assertEquals(2, mgr.countLogs("t", null, null, null, null, Level.INFO, Level.FATAL, null));
		// Only the FATAL entry carries FAILED; the entry without a status does not match a status
		// filter.
		assertEquals(1, mgr.countLogs("t", null, null, null, null, null, null, Status.FAILED, null));
		// The IP is matched as literal text: "." is not a regex wildcard.
		assertEquals(3, mgr.countLogs("t", "1.1.1", null));
		// Text that appears in no stored IP gives zero.
		assertEquals(0, mgr.countLogs("t", "1x1", null));

		// updateStatus changes the status only.
		mgr.updateStatusToFailed(info);
		// Using INFO as both ends of the range together with FAILED finds the entry that was
		// stored as SUCCEEDED; its details "b" are unchanged.
		ArrayNode failed = mgr.getList("t", 1, 10, null, null, null, null, Level.INFO, Level.INFO, Status.FAILED, null);
		assertEquals(1, failed.size());
		assertEquals("b", failed.get(0).get("details").asText());
	}

	@Test
	public void builderNeedsLevelAndTakesUserFromExecutionContext() {
		try {
			// A builder that has a type but no level is refused at build with
			// IllegalArgumentException.
			EventLogBuilder.start().withType("x").build();
			fail("a log without level was built");
		} catch (IllegalArgumentException expected) {
		}

		ExecutionContextHolder holder = context.getBean(ExecutionContextHolder.class);
		// This creates the current context that the builder later reads username and IP from.
		ExecutionContext ec = holder.acquireAndGetCurrentExecutionContext();
		try {
			ec.setUsername("carol");
			ec.setIpAddress("192.168.1.5");
			// save stores the entry. The user and IP are not given to the builder, so they must
			// come from the current context.
			EventLogBuilder.start().withType("x").withLevel(Level.INFO).save();
		} finally {
			// Disposed in finally, so a failing save still leaves later tests with no current
			// user.
			holder.disposeCurrentExecutionContext();
		}
		JsonNode e = mgr.getList("x", 1, 10, null, null).get(0);
		assertEquals("carol", e.get("username").asText());
		assertEquals("192.168.1.5", e.get("ip_address").asText());
	}

	@Test
	public void entityEventsAreLoggedOnlyWhenTheAnnotationListsThem() {
		// The entity manager is taken from the Spring context, while EventLogManager is reached
		// through getInstance.
		EntityEventLoggableManager eelm = context.getBean(EntityEventLoggableManager.class);
		eelm.addEventLog(Level.INFO, EntityEventLoggable.Event.ENTITY_CREATE, Status.SUCCEEDED, new Invoice());
		// Two calls are made, but the annotation does not list the delete, so one entry remains.
		eelm.addEventLog(Level.INFO, EntityEventLoggable.Event.ENTITY_DELETE, Status.SUCCEEDED, new Invoice());

		ArrayNode all = mgr.getList(null, 1, 10, null, null);
		assertEquals(1, all.size());
		assertEquals("entity.create", all.get(0).get("type").asText());
		// object.type is the annotation's entityTypeKey.
		assertEquals("invoice", all.get(0).get("object").get("type").asText());
	}

	@Test
	public void loggedInTimeOfOneDayCountsPairsAndDayEdges() {
		// A lone logout counts from midnight (2 h), a login-logout pair its gap (2 h), and a login
		// without logout up to the end of the day (2 h less 1 ms).
		ObjectNode lone = logEntry("auth.logout", 2), login = logEntry("auth.login", 8),
				logout = logEntry("auth.logout", 10), late = logEntry("auth.login", 22);
		// The day ends at 23:59:59.999, so the late login adds 7,199,999 ms. Together with the two
		// spans of 7,200,000 ms this gives 21,599,999 ms, which is 6 * hour - 1.
		long hour = 3600000L;
		assertEquals(6 * hour - 1,
				mgr.getTotalTimeInOneDayForOneUser(Arrays.<JsonNode> asList(lone, login, logout, late)));
	}

	@Test
	public void loggedInHoursOfTodaySumAllUsers() throws Exception {
		// alice 1 h to 3 h, bob 1 h to 2.5 h after midnight: 3.5 h, counted as 3 whole hours. A
		// login of yesterday and a failed login are left out.
		long midnight = TimeUtility.getStartOfDay(new Date()).getTime(), hour = 3600000L;
		// Entries are written raw through the DAO, so their dates can sit at chosen offsets from
		// today's midnight.
		login("alice", midnight + hour, Status.SUCCEEDED);
		logout("alice", midnight + 3 * hour);
		login("bob", midnight + hour, Status.SUCCEEDED);
		logout("bob", midnight + 5 * hour / 2);
		// Two hours before midnight is yesterday.
		login("carol", midnight - 2 * hour, Status.SUCCEEDED);
		login("dave", midnight + 4 * hour, Status.FAILED);
		// Day offset 0 means today, the same day whose midnight is used above.
		assertEquals(3, mgr.getTotalTimeInKDay(0));
	}

	@Test
	public void csvReportHasALinePerEventWithItsTimeOfDay() {
		Calendar c = Calendar.getInstance();
		// Milliseconds keep their current value; the report prints the time to the minute only, so
		// they do not reach the expected line.
		c.set(2020, Calendar.MARCH, 3, 15, 30, 0);
		EventLogDAO.getInstance().add(new BasicDBObject("type", "auth.login").append("username", "erin")
				.append("ip_address", "1.2.3.4").append("date", c.getTimeInMillis()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Filtered by username alone; the report is written into the byte stream.
		mgr.createLogsCsvReport(null, null, "erin", null, null, out);
		// The header names five columns. details is empty because the raw entry has none, and the
		// date is printed to the minute.
		assertEquals("type,username,ip_address,details,date\nauth.login,erin,1.2.3.4,,03/03/2020 15:30\n", out.toString());
	}

	@Test
	public void serviceRefusesCallersTheCheckerDenies() throws Exception {
		EventLogService service = context.getBean(EventLogService.class);
		mgr.addEventLog(Level.INFO, "t", "dave", "1.2.3.4", "x");
		try {
			// No username has been set yet, so the checker's equality test fails and the call is
			// refused.
			service.getList(1, 10, null, null, null, null, null, null, null, null, null, null);
			fail("an anonymous caller read the event log");
		} catch (AccessDeniedException expected) {
		}

		ExecutionContextHolder holder = context.getBean(ExecutionContextHolder.class);
		// Setting auditor on the acquired context lets the same call through; the result's size
		// counts the one stored entry.
		holder.acquireAndGetCurrentExecutionContext().setUsername("auditor");
		try {
			assertEquals(1, service.getList(1, 10, null, null, null, null, null, null, null, null, null, null)
					.get("size").asInt());
		} finally {
			// Disposed in finally, so auditor does not stay the current user if the assertion
			// fails.
			holder.disposeCurrentExecutionContext();
		}
	}

	/**
	 * Writes an auth.login document with an epoch-millisecond date and a status code, bypassing
	 * EventLogManager so the date can be set freely.
	 */
	private static void login(String user, long date, Status status) {
		EventLogDAO.getInstance().add(new BasicDBObject("type", "auth.login").append("username", user)
				.append("date", date).append("status", status.getCode()));
	}

	private static void logout(String user, long date) {
		// Logout entries carry no status.
		EventLogDAO.getInstance().add(new BasicDBObject("type", "auth.logout").append("username", user).append("date", date));
	}

	/**
	 * Builds an entry that is never stored, at the given whole hour of a fixed day, always with
	 * status SUCCEEDED.
	 */
	private static ObjectNode logEntry(String type, int hourOfDay) {
		Calendar c = Calendar.getInstance();
		c.set(2020, Calendar.MARCH, 3, hourOfDay, 0, 0);
		// With milliseconds cleared, every span between entries is an exact multiple of an hour.
		c.set(Calendar.MILLISECOND, 0);
		ObjectNode n = JsonNodeFactory.instance.objectNode();
		n.put("type", type);
		n.put("date", c.getTimeInMillis());
		n.put("status", Status.SUCCEEDED.getCode());
		return n;
	}
}
