/*
 * Test of the MongoDB stand-in server (used for development and tests): DB.eval scripts of the
 * legacy 3.4 driver are answered from the stored documents.
 */
package stubs.mongo;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

@SuppressWarnings("deprecation")
public class EvalMemoryBackendTest {

	private static final long DAY = 24L * 3600 * 1000;

	private MongoServer server;
	private MongoClient client;

	@Before
	public void start() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new MongoServer(new EvalMemoryBackend());
		server.bind("127.0.0.1", port);
		client = new MongoClient("127.0.0.1", port);
	}

	@After
	public void stop() {
		client.close();
		server.shutdown();
	}

	@Test
	public void evalRunsFindAndAggregateScriptsOnStoredDocuments() {
		DB db = client.getDB("test");
		DBCollection log = db.getCollection("eventLog_col");
		log.insert(event("auth.login", "ali", 3 * DAY + 500, 1));
		log.insert(event("auth.logout", "ali", 3 * DAY + 900, 1));
		log.insert(event("auth.login", "reza", 3 * DAY + 100, 0));
		log.insert(event("auth.login", "reza", 3 * DAY + 300, 1));
		log.insert(event("auth.login", "reza", 4 * DAY + 300, 1));
		log.insert(event("entity.search.instances", "ali", 3 * DAY + 200, 1));
		log.insert(event("entity.search.instances", "reza", 3 * DAY + 400, 1));
		log.insert(event("entity.search.instances", "ali", 5 * DAY, 1));

		List<?> day = (List<?>) db.eval("db.getCollection('eventLog_col').find({'date': {$gt:" + 3 * DAY + ",$lt:" + 4 * DAY + "},"
				+ "$or:[{'type':'auth.logout'},{$and:[{'type':'auth.login'},{'status':1}]}]}).sort({'date':1}).toArray();");
		assertEquals(3, day.size());
		assertEquals(3 * DAY + 300, ((DBObject) day.get(0)).get("date"));
		assertEquals("ali", ((DBObject) day.get(1)).get("username"));
		assertEquals("auth.logout", ((DBObject) day.get(2)).get("type"));

		List<?> perDay = (List<?>) db.eval("db.getCollection('eventLog_col').aggregate([{$match: { type: 'entity.search.instances'}},"
				+ "{$project: {type: 1, _id: 0, date: 1, dd: {$add: [new Date(0),'$date']}}},"
				+ "{$group: {_id: {$dayOfYear: '$dd'},count: {$sum: 1},date: {$avg: '$date'}}},{ $sort: { date: 1} }])");
		assertEquals(2, perDay.size());
		assertEquals(new BasicDBObject("_id", 4).append("count", 2).append("date", 3 * DAY + 300.0), perDay.get(0));
		assertEquals(new BasicDBObject("_id", 6).append("count", 1).append("date", 5.0 * DAY), perDay.get(1));
	}

	private static BasicDBObject event(String type, String username, long date, int status) {
		return new BasicDBObject("type", type).append("username", username).append("date", date).append("status", status);
	}
}
