/*
 * Runs the whole program in Jetty and drives its REST API over HTTP with an admin session cookie.
 * start works in a fixed order. It first clears t_ rows and starts the Maven classpath build in
 * the background. Then it starts an in-memory MongoDB and an Elasticsearch node, waits for Maven,
 * launches Neo4j as a child process, starts Jetty, logs in and waits for Neo4j. Last it creates
 * the t_book type that every test shares. The program learns every address from system properties
 * set before Jetty starts. Tests add instances with their own titles and never assume an empty
 * type, so counts are compared, not fixed.
 */
package ir.galnemex.commons.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.EvalMemoryBackend;

/**
 * The content-management jobs that the part's own tests don't reach, over HTTP from the program as web.xml wires it:
 * enum types, instance history, export, reports, relations and the graph, private tags, topic sync and copy, instance
 * icons and IR search. Beside the MongoDB stand-in and PostgreSQL database test (entity types and topics of these
 * tests are named t_...), a real Elasticsearch 1.7.6 node runs in this JVM and a real Neo4j (the stubs/neo4j-server
 * launcher) in a child process, as Neo4j brings its own Jetty and Jersey.
 */
public class CmJobsWebTest {

	/**
	 * The t_ prefix is what deleteOwnRows matches, so this type is removed before and after each
	 * run.
	 */
	private static final String TYPE = "t_book";
	private static final String ITEMS = "/entity/" + TYPE + "/items/";
	/**
	 * Emptied at start; it holds the Neo4j classpath file, Elasticsearch's home, and Neo4j's data
	 * folder and log.
	 */
	private static final File WORK = new File("target/cm-jobs-web-test");

	private static MongoServer mongo;
	private static Node elasticsearch;
	private static Process neo4j;
	private static Server jetty;
	private static String base;
	/**
	 * The name=value part of admin's session cookie, sent on almost every request.
	 */
	private static String admin;

	/** A status, session cookie (if one was set) and body that the program answered. */
	private static class Answer {
		final int status;
		/**
		 * The raw Set-Cookie header, or null when the answer set none.
		 */
		final String cookie;
		final byte[] body;

		Answer(int status, String cookie, byte[] body) {
			this.status = status;
			this.cookie = cookie;
			this.body = body;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JsonNode json() throws IOException {
			// Any status but 200 fails the test with the server's text as the message, so callers
			// also use json() as a success check.
			assertEquals(text(), 200, status);
			return new ObjectMapper().readTree(body);
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 makes the OS pick an unused port, which is returned after the socket
		// closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Removes rows left by an earlier run that stopped before stop could clean up.
		deleteOwnRows();
		// Sorting in reverse puts each file before the folder that holds it, so each folder is
		// empty when it is deleted.
		if (WORK.exists())
			Files.walk(WORK.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		// Neo4j's class path, found as stubs/start-servers.sh finds it
		File classpath = new File(WORK, "neo4j.classpath");
		// Runs from the webapp folder, so the ../stubs paths resolve; mvn must be on the PATH. It
		// is only waited for at 991, so it overlaps the other servers' start.
		Process mvn = new ProcessBuilder("mvn", "-B", "-q", "-f", "../stubs/neo4j-server/pom.xml", "dependency:build-classpath",
				"-Dmdep.outputFile=" + classpath.getAbsolutePath()).inheritIO().start();

		mongo = new MongoServer(new EvalMemoryBackend());
		// bind() with no arguments takes a free port; the program finds it through mongo.port.
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		System.setProperty("mongo.dbName", "cm_jobs_web_test");
		// A PostgreSQL server with database test must already run locally; deleteOwnRows connects
		// to it as user postgres.
		System.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/test");

		int esPort = freePort();
		// With local(false) the node talks over TCP on esPort and has no HTTP port. Multicast
		// discovery is off, so it forms its own cluster. One shard with no replicas lets this
		// single node hold every index.
		elasticsearch = NodeBuilder.nodeBuilder().local(false).clusterName("cm_jobs_web_test")
				.settings(ImmutableSettings.settingsBuilder().put("path.home", WORK + "/es").put("network.host", "127.0.0.1")
						.put("transport.tcp.port", esPort).put("http.enabled", false)
						.put("discovery.zen.ping.multicast.enabled", false).put("index.number_of_shards", 1)
						.put("index.number_of_replicas", 0)).node();
		// Blocks until the primary shards are assigned, so the program does not meet a cluster
		// still starting.
		elasticsearch.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		System.setProperty("elasticSearch.port", String.valueOf(esPort));
		System.setProperty("elasticSearch.clusterName", "cm_jobs_web_test");
		System.setProperty("elasticSearch.dataIndexName", "t_cm_jobs_web_test");
		// The indexer runs every 1000 ms, which is what irSearchFindsInstancesOnceIndexed counts
		// on.
		System.setProperty("irSearch.indexer.repeatInterval", "1000");

		// The classpath file is read just below, so Maven must have finished and succeeded first.
		assertEquals("mvn dependency:build-classpath", 0, mvn.waitFor());
		int bolt = freePort();
		File neo4jLog = new File(WORK, "neo4j.log");
		// Same Java as this test, with the --add-opens flags that Neo4jServer needs. The classpath
		// is the launcher's compiled classes plus Maven's list. Arguments are the bolt port and an
		// unused HTTP port; all output goes to neo4j.log.
		neo4j = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"--add-opens=java.base/sun.nio.ch=ALL-UNNAMED", "-Dneo4j.dir=" + WORK + "/neo4j", "-cp",
				"../stubs/neo4j-server/target/classes" + File.pathSeparator + new String(Files.readAllBytes(classpath.toPath())).trim(),
				"stubs.neo4j.Neo4jServer", String.valueOf(bolt), String.valueOf(freePort()))
						.redirectErrorStream(true).redirectOutput(neo4jLog).start();
		System.setProperty("neo4j.url", "jdbc:neo4j:bolt://127.0.0.1:" + bolt);

		int port = freePort();
		jetty = new Server(port);
		WebAppContext webApp = new WebAppContext();
		// The program's own web.xml under src/main/webapp decides what is deployed.
		webApp.setResourceBase("src/main/webapp");
		webApp.setContextPath("/commons");
		// Classes come from the test's own classpath first, so the webapp uses the built parts
		// loaded here.
		webApp.setParentLoaderPriority(true);
		jetty.setHandler(webApp);
		jetty.start();
		base = "http://127.0.0.1:" + port + "/commons";
		// Login needs only Jetty and PostgreSQL, so it is done before the wait for Neo4j.
		admin = login("admin");

		// Reads the log every 200 ms until it holds "listening on", which Neo4jServer prints once
		// started. It fails if the process dies or 60 s pass.
		for (long end = System.currentTimeMillis() + 60000; !new String(Files.readAllBytes(neo4jLog.toPath())).contains("listening on");) {
			assertTrue("Neo4j did not start, see " + neo4jLog, neo4j.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
		}

		// Single-quoted JSON for readability. title is required and both fields are searchable.
		// The aspects turn on history, icons, IR search, relations and tags, which the tests below
		// use.
		String schema = json("{'key':'" + TYPE + "','title':'Book','displayStringFunction':'function(){ return title; }',"
				+ "'properties':{'title':{'type':'string','label':'Title','searchable':true,'required':true},"
				+ "'pages':{'type':'integer','label':'Pages','searchable':true}},'extents':{'list':['_uid','_displayString','title']},"
				+ "'viewGroups':[{'key':'main','name':'Main','members':['title','pages','@taggable'],'secretLevel':0}],"
				+ "'aspects':{'historyKept':{},'iconable':{},'ir_searchable':{},'relationable':{},'taggable':{}}}");
		// json() here asserts status 200, so a rejected schema stops the whole class.
		call(admin, "POST", "/entity_type/items", new ObjectMapper().createObjectNode().put("key", TYPE)
				.put("name", "T Book").put("schema", schema).toString()).json();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty goes first so no request reaches a backend that is gone; the finally block stops
		// the rest even if Jetty's stop throws.
		try {
			jetty.stop();
		} finally {
			// Null when start failed before Neo4j was launched; waitFor makes sure the child is
			// gone.
			if (neo4j != null)
				neo4j.destroyForcibly().waitFor();
			elasticsearch.close();
			mongo.shutdownNow();
			deleteOwnRows();
		}
	}

	/** Entity types and topics of these tests left in database test. */
	private static void deleteOwnRows() throws SQLException {
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
			// The to_regclass guard lets a first run on a database without the commons_cm schema
			// pass. In SQL the pattern is t\_%, whose escaped underscore matches only a literal
			// t_, not any character. Snapshots go first, as they name their types by entitytypeid.
			db.createStatement().execute("DO $$ BEGIN IF to_regclass('commons_cm.topics') IS NOT NULL THEN "
					+ "DELETE FROM commons_cm.entity_type_snapshots WHERE entitytypeid IN "
					+ "(SELECT id FROM commons_cm.entity_types WHERE key_ LIKE 't\\_%'); "
					+ "DELETE FROM commons_cm.entity_types WHERE key_ LIKE 't\\_%'; "
					+ "DELETE FROM commons_cm.topics WHERE name LIKE 't\\_%'; END IF; END $$");
		}
	}

	private static String json(String singleQuoted) {
		// Every ' becomes ", so values written this way cannot hold an apostrophe: {'a':'b'} gives
		// {"a":"b"}.
		return singleQuoted.replace('\'', '"');
	}

	private static String login(String name) throws IOException {
		Answer answer = send(null, "POST", "/login", "application/x-www-form-urlencoded",
				("username=" + name + "&password=" + name).getBytes(StandardCharsets.UTF_8), null);
		// A successful form login answers with a redirect, which send does not follow.
		assertEquals(302, answer.status);
		// Keeps only name=value: "name=value; Path=/commons" gives "name=value".
		return answer.cookie.split(";")[0];
	}

	private static Answer send(String cookie, String method, String path, String contentType, byte[] body, String override)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Without this, the 302 from login would be followed and its Set-Cookie header lost.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		// Lets a request carry a body with POST while the server handles it as the method named
		// here.
		if (override != null)
			connection.setRequestProperty("X-HTTP-Method-Override", override);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		int status = connection.getResponseCode();
		// An error status has its body on the error stream, which may be null; that case gives an
		// empty body.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Answer(status, connection.getHeaderField("Set-Cookie"), in == null ? new byte[0] : readAll(in));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops at end of stream (-1); a read of 0 cannot happen, as the buffer is never empty.
		for (int n; (n = in.read(buffer)) > 0;)
			res.write(buffer, 0, n);
		return res.toByteArray();
	}

	/** An API request with a JSON body (POSTs have one, empty if none is given). */
	private static Answer call(String cookie, String method, String path, String json) throws IOException {
		// A POST always sends a body, empty if none is given, so the Content-Type is set too;
		// other methods send none.
		byte[] body = json != null ? json.getBytes(StandardCharsets.UTF_8) : method.equals("POST") ? new byte[0] : null;
		return send(cookie, method, "/api" + path, "application/json", body, null);
	}

	private static String addBook(String title, int pages) throws IOException {
		// json() asserts 200, then the created instance's _uid is read.
		return call(admin, "POST", ITEMS, json("{'title':'" + title + "','pages':" + pages + "}")).json().get("_uid").asText();
	}

	/** The text of a part of a zip file (an Office Open XML file), null if it has none of that name. */
	private static String zipPart(byte[] zip, String name) throws IOException {
		// XLSX and DOCX files are zip archives. After getNextEntry the stream reads only that
		// entry, so readAll returns just its text.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				if (entry.getName().equals(name))
					return new String(readAll(in), StandardCharsets.UTF_8);
		}
		return null;
	}

	@Test
	public void enumTypesAreKeptSearchedAndChecked() throws Exception {
		String color = json("{'key':'t_color','label':'Color','members':[{'key':'red','label':'Red'},{'key':'green','label':'Green'}]}");
		assertEquals("t_color", call(admin, "POST", "/enum_type/items", color).json().get("key").asText());
		// A second type with the same key conflicts.
		assertEquals(409, call(admin, "POST", "/enum_type/items", color).status);
		// The search matches member labels by their start, so "Gre" finds only green.
		assertEquals("[{\"key\":\"green\",\"label\":\"Green\"}]", call(admin, "GET", "/enum_type/t_color/search?query=Gre", null).text());
		// Member keys are unique.
		assertEquals(406, call(admin, "POST", "/enum_type/items/t_color", color.replace("green", "red")).status);
		// The path names the enum type that is edited, whatever key the body holds.
		assertEquals(204, call(admin, "POST", "/enum_type/items/t_color", color.replace("Green", "Lime").replace("t_color", "t_other")).status);
		assertTrue(call(admin, "GET", "/enum_type/items", null).text().contains("\"Lime\""));
		assertFalse(call(admin, "GET", "/enum_type/items", null).text().contains("t_other"));
		assertEquals(204, call(admin, "DELETE", "/enum_type/items/t_color", null).status);
		// The type is already gone the second time.
		assertEquals(404, call(admin, "DELETE", "/enum_type/items/t_color", null).status);
	}

	@Test
	public void typeEditAndInstanceListCheckTheirArguments() throws Exception {
		// Editing a type that does not exist is refused, not created.
		assertEquals(404, call(admin, "POST", "/entity_type/items/t_none", json("{'key':'t_none','name':'None'}")).status);
		// A parameter that is not a number keeps Jersey's own status.
		assertEquals(404, call(admin, "GET", ITEMS + "?pageSize=ten", null).status);
		// Added out of order, so a sorted list proves the sort, not the order of insertion.
		addBook("t_Tarikh B", 90);
		addBook("t_Tarikh A", 80);
		// Ascending unless "desc" is asked for.
		JsonNode items = call(admin, "GET", ITEMS + "?orderKey=title&pageSize=-1", null).json().get("items");
		// Books from the other tests are listed too; each neighbouring pair must be in order.
		for (int i = 1; i < items.size(); i++)
			assertTrue(items.get(i - 1).get("title").asText().compareTo(items.get(i).get("title").asText()) <= 0);
	}

	private static int updateEvents() throws IOException {
		// Counts dynamicEntity.update events in the event log; other tests add some, so only the
		// change in the count is checked.
		return call(admin, "GET", "/event_log/items?type=dynamicEntity.update", null).json().get("size").asInt();
	}

	@Test
	public void historyShowsAndRestoresAnEarlierState() throws Exception {
		String uid = addBook("t_Golestan", 120);
		int updates = updateEvents();
		assertEquals(150, call(admin, "POST", ITEMS + uid, json("{'title':'t_Golestan','pages':150}")).json().get("pages").asInt());
		// One edit adds exactly one update event.
		assertEquals(updates + 1, updateEvents());
		call(admin, "POST", ITEMS + uid, json("{'title':'t_Golestan of Saadi','pages':150}")).json();
		JsonNode history = call(admin, "GET", ITEMS + uid + "/history/", null).json().get("items");
		// Newest first: the new title (the pages were left as they were), the edit, then the creation.
		assertEquals(3, history.size());
		assertEquals("[\"title\"]", new ObjectMapper().valueToTree(history.get(0).get("changedFields").fieldNames()).toString());
		JsonNode created = history.get(2);
		// The state at the creation's revision still has the first page count, 120.
		assertEquals(120, call(admin, "GET", ITEMS + uid + "/history/stateOfRevision?revision=" + created.get("revision"), null)
				.json().get("pages").asInt());
		assertEquals(150, call(admin, "GET", ITEMS + uid, null).json().get("pages").asInt());
		// Restoring to the state right after the creation diff brings back 120 pages as the
		// current state.
		call(admin, "POST", ITEMS + uid + "/history/restoreToAfterDiff?diffUid=" + created.get("uid").asText(), null).json();
		assertEquals(120, call(admin, "GET", ITEMS + uid, null).json().get("pages").asInt());

		// A type that keeps no history has none to show.
		call(admin, "POST", "/entity_type/items", new ObjectMapper().createObjectNode().put("key", "t_plain").put("name", "T Plain")
				.put("schema", json("{'key':'t_plain','properties':{'title':{'type':'string'}}}")).toString()).json();
		String plain = call(admin, "POST", "/entity/t_plain/items/", json("{'title':'t_x'}")).json().get("_uid").asText();
		// t_plain has no historyKept aspect, so asking for history is a bad request.
		assertEquals(400, call(admin, "GET", "/entity/t_plain/items/" + plain + "/history/", null).status);
		assertEquals(400, call(admin, "GET", "/entity/t_plain/items/" + plain + "/history/stateOfRevision?revision=1", null).status);
	}

	@Test
	public void instanceIsExportedAsPdfHtmlXlsxAndDocx() throws Exception {
		String uid = addBook("t_Bustan", 200);
		// The title is sent again because it is required; @taggable adds the tag that the HTML
		// export must show.
		call(admin, "POST", ITEMS + uid, json("{'title':'t_Bustan','@taggable':[{'text':'t_epic'}]}")).json();
		String export = "/entity/" + TYPE + "/export/" + uid;
		// Every PDF file begins with %PDF-.
		assertTrue(call(admin, "GET", export + "/pdf", null).text().startsWith("%PDF-"));
		String html = call(admin, "GET", export + "/html", null).text();
		// Texts print as they are: the title without quotes, the tag by its text.
		assertTrue(html, html.startsWith("<html") && html.contains("Title: &nbsp;t_Bustan<") && html.contains("&nbsp;t_epic<"));
		// The first sheet's XML is where the spreadsheet's cell texts are checked for the title.
		assertTrue(zipPart(call(admin, "GET", export + "/xlsx", null).body, "xl/worksheets/sheet1.xml").contains("t_Bustan"));
		assertTrue(zipPart(call(admin, "GET", export + "/docx", null).body, "word/document.xml").contains("Bustan"));
	}

	@Test
	public void reportsCountInstancesAndRunRawQueries() throws Exception {
		addBook("t_Masnavi", 700);
		// totalCount counts the whole type, whatever the page size.
		int total = call(admin, "GET", ITEMS + "?pageSize=1", null).json().get("totalCount").asInt();
		long counted = -1;
		for (JsonNode type : call(admin, "GET", "/report/entityType/count", null).json())
			if (type.get("name").asText().equals("T Book"))
				counted = type.get("count").asLong();
		assertEquals(total, counted);
		// Sent as application/json but the body is script text, not JSON; the answer is the
		// script's result as text.
		assertEquals(String.valueOf(total), call(admin, "POST", "/report/entity_query/" + TYPE, "count()").text());
		assertEquals("[{\"title\":\"t_Masnavi\"}]", call(admin, "POST", "/report/entity_query/" + TYPE,
				"find({title: 't_Masnavi'}, {title: 1, _id: 0}).toArray()").text());
		// An unknown type key is not found.
		assertEquals(404, call(admin, "POST", "/report/entity_query/t_none", "count()").status);
	}

	@Test
	public void relationsAreListedBothWaysAndMakeTheGraph() throws Exception {
		String from = addBook("t_Shahnameh", 1000), to = addBook("t_Garshaspnameh", 300);
		String relation = json("{'destEntityUid':'" + to + "','destEntityType':'" + TYPE
				+ "','forwardRelationLabel':'inspired','backwardRelationLabel':'inspired by','relationDirection':2}");
		// A relation needs a forward label and a destination.
		assertEquals(400, call(admin, "POST", ITEMS + from + "/relation/items/", relation.replace("\"inspired\"", "\"\"")).status);
		// Removing the destination uid leaves it empty, which is refused.
		assertEquals(400, call(admin, "POST", ITEMS + from + "/relation/items/", relation.replace(to, "")).status);
		assertEquals(204, call(admin, "POST", ITEMS + from + "/relation/items/", relation).status);
		JsonNode forward = call(admin, "GET", ITEMS + from + "/relation/items/forward/", null).json().get("items");
		assertEquals(to, forward.get(0).get("destEntityUid").asText());
		// One relation was stored, so one forward row.
		assertEquals(1, forward.size());
		JsonNode backward = call(admin, "GET", ITEMS + to + "/relation/items/backward/", null).json().get("items");
		// The same relation read from the other end names its source.
		assertEquals(from, backward.get(0).get("sourceEntityUid").asText());

		JsonNode graph = call(admin, "GET", "/graph/nearest?depth=1&startNodeType=" + TYPE + "&startNodeUid=" + from, null).json();
		// At depth 1 only the single edge from the start node to its neighbour is returned.
		assertEquals(1, graph.get("edges").size());
		assertTrue(graph.get("vertices").toString().contains(to));
		// Without a depth, the default of 2 applies.
		assertTrue(call(admin, "GET", "/graph/nearest?startNodeType=" + TYPE + "&startNodeUid=" + from, null).json().get("vertices").toString().contains(to));

		// Both point to their common neighbour: it is found going out, not coming in.
		String other = addBook("t_Borzunameh", 200);
		// Same JSON, so t_Borzunameh also points to t_Garshaspnameh.
		assertEquals(204, call(admin, "POST", ITEMS + other + "/relation/items/", relation).status);
		String heads = json("{'vertex1':{'entityTypeKey':'" + TYPE + "','uid':'" + from + "'},'vertex2':{'entityTypeKey':'" + TYPE
				+ "','uid':'" + other + "'}}");
		assertTrue(call(admin, "POST", "/graph/commonNeighbours?direction=outgoing", heads).json().get("vertices").toString().contains(to));
		assertEquals(2, call(admin, "POST", "/graph/commonNeighbours?direction=incoming", heads).json().get("vertices").size());
	}

	@Test
	public void privateTagsAreKeptForTheirOwnerOnly() throws Exception {
		// The path's container admin is the signed-in user's own name, which
		// CmUserContext.checkAccessToContainer requires.
		assertEquals(204, call(admin, "POST", "/private_tag/admin/tagList/items/", json("{'text':'t_mine'}")).status);
		// Tags are unique by their whole text.
		assertEquals(204, call(admin, "POST", "/private_tag/admin/tagList/items/", json("{'text':'mine'}")).status);
		JsonNode list = call(admin, "GET", "/private_tag/admin/tagList/items/", null).json();
		assertEquals(2, list.get("totalCount").asInt());
		assertTrue(list.get("items").toString().contains("t_mine") && list.get("items").size() == 2);
		// "t_m" matches t_mine only; "mine" does not start with it.
		assertEquals(1, call(admin, "GET", "/private_tag/admin/tagList/search?query=t_m", null).json().get("totalCount").asInt());
		// Admin asking for user's container is refused, as the names differ.
		assertEquals(403, call(admin, "GET", "/private_tag/user/tagList/items/", null).status);
		// The same rule from the other side: user may not write into admin's container.
		assertEquals(403, call(login("user"), "POST", "/private_tag/admin/tagList/items/", json("{'text':'t_theirs'}")).status);
	}

	private static String addTopic(String name, String parent) throws IOException {
		// The name and parent go in the query string; the POST body is empty.
		return call(admin, "POST", "/topic_tree?name=" + name + "&parentId=" + parent, null).json().get("_uid").asText();
	}

	private static String children(String topic) throws IOException {
		return call(admin, "GET", "/topic_child/" + topic, null).json().get("children").toString();
	}

	@Test
	public void syncedTopicsShareChildrenAndSubtreesAreCopied() throws Exception {
		String root = call(admin, "GET", "/topic_tree", null).json().get("_uid").asText();
		String first = addTopic("t_first", root), second = addTopic("t_second", root);
		assertEquals(204, call(admin, "POST", "/sync_topic", json("{'syncName':'t_sync','topicMembers':['" + first + "','"
				+ second + "']}")).status);
		// The child is added under t_second only; the sync step below must give it to t_first.
		addTopic("t_child", second);
		assertEquals(204, call(admin, "POST", "/sync_topic/sync", null).status);
		assertTrue(children(first).contains("\"t_child\""));

		String copies = addTopic("t_copies", root);
		// Copies the t_second subtree, child included, under t_copies.
		assertEquals(204, call(admin, "POST", "/topic_tree/copy_tree?sourceUid=" + second + "&destUid=" + copies, null).status);
		assertTrue(children(copies).contains("\"t_second\""));
		// The source keeps its child, so this is a copy, not a move.
		assertTrue(children(second).contains("\"t_child\""));

		assertEquals(204, call(admin, "POST", "/sync_topic", json("{'syncName':'t_sync2','topicMembers':['" + copies + "']}")).status);
		JsonNode page = call(admin, "GET", "/sync_topic/items?pageSize=1", null).json();
		// Page size 1 shows one group, while totalCount still counts both groups made here.
		assertEquals(1, page.get("items").size());
		assertEquals(2, page.get("totalCount").asInt());
	}

	@Test
	public void instanceIconIsTheUploadedFile() throws Exception {
		// Begins like a PNG file; the rest are arbitrary bytes, and the test compares them byte
		// for byte.
		byte[] icon = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		// A plain field beside the file is not a file.
		form.write("--t_part\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nt_note\r\n".getBytes(StandardCharsets.UTF_8));
		// The part is named "a"; the filename and Content-Type are what make it a file.
		form.write("--t_part\r\nContent-Disposition: form-data; name=\"a\"; filename=\"t_icon.png\"\r\nContent-Type: image/png\r\n\r\n"
				.getBytes(StandardCharsets.UTF_8));
		form.write(icon);
		form.write("\r\n--t_part--\r\n".getBytes(StandardCharsets.UTF_8));
		JsonNode uploaded = send(admin, "POST", "/api/files/upload", "multipart/form-data; boundary=t_part", form.toByteArray(), null).json();
		// One element, because the note field is not a file.
		assertEquals(1, uploaded.size());
		// The hash is the temporary file's id, as CmUserContext looks temporary files up by hash
		// code.
		String hash = uploaded.get(0).get("hash").asText();

		String uid = addBook("t_Divan", 400);
		// An iconable instance without an icon has none to give.
		assertEquals(400, call(admin, "GET", ITEMS + uid + "/icon", null).status);
		// Setting @iconable to the upload's hash makes that file the icon.
		call(admin, "POST", ITEMS + uid, json("{'title':'t_Divan','@iconable':'" + hash + "'}")).json();
		Answer answer = call(admin, "GET", ITEMS + uid + "/icon", null);
		assertEquals(200, answer.status);
		// The icon comes back exactly as uploaded.
		assertArrayEquals(icon, answer.body);
	}

	@Test
	public void irSearchFindsInstancesOnceIndexed() throws Exception {
		// No t_ here: the index's word_delimiter filter splits "t_" off the other books' titles, so "t_..." finds them all.
		String uid = addBook("Kelileh", 500);
		// A second book, so that matching everything would fail the count check below.
		addBook("Marzbannameh", 600);
		byte[] query = json("{'irsearch':{'baseQuery':{'composition':'and'}},"
				+ "'restrictions':[{'type':'textQuery','field':'all','value':'Kelileh','filter':true}]}").getBytes(StandardCharsets.UTF_8);
		Answer found;
		// The indexer runs every second.
		for (long end = System.currentTimeMillis() + 30000;;) {
			// The query is a JSON body that the resource handles as a GET, so it is sent with POST
			// and the override header.
			found = send(admin, "POST", "/api/entity_ir_search/instances?entity_type_key=" + TYPE, "application/json", query, "GET");
			// && binds tighter than ||, so json() runs only on a 200 answer; the loop also ends
			// after 30 s, and the assertions below report a miss.
			if (found.status == 200 && found.json().get("totalCount").asInt() > 0 || System.currentTimeMillis() > end)
				break;
			Thread.sleep(500);
		}
		JsonNode items = found.json().get("items");
		// Exactly one hit, with the server's text as the failure message.
		assertEquals(found.text(), 1, items.size());
		assertEquals(uid, items.get(0).get("_uid").asText());
	}

}
