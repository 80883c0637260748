/*
 * Stand-in for a MongoDB server used for development and tests: the in-memory backend of
 * de.bwaldvogel:mongo-java-server plus the legacy "$eval" command that DB.eval(String) of the
 * 3.x driver sends. The script runs with Nashorn against this backend's own collections; the
 * driver reads the answer from the reply's "retval" field. An update that sets through the
 * positional operator ("list.$.field") after a one-condition $elemMatch filter is answered too:
 * the backend finds the position only for a dotted filter, so {list: {$elemMatch: {k: v}}} is
 * handed on as the equal {"list.k": v}. An aggregate without a "cursor" option, which
 * DBCollection.aggregate(List) of the 3.4 driver sends, is answered inline in "result", as servers
 * before 3.6 did.
 */
package stubs.mongo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonRegularExpression;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class EvalMemoryBackend extends MemoryBackend {

	private static final String SHELL = readShell();

	private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("$eval") || command.equalsIgnoreCase("eval")) {
			Document response = new Document("retval", eval(channel, databaseName, String.valueOf(query.get(command))));
			response.put("ok", 1.0);
			return response;
		}
		if (command.equalsIgnoreCase("aggregate") && !query.containsKey("cursor") && !query.containsKey("explain")) {
			query.put("cursor", new Document());
			Document cursor = (Document) super.handleCommand(channel, databaseName, command, query).get("cursor");
			Document response = new Document("result", cursor.get("firstBatch"));
			response.put("ok", 1.0);
			return response;
		}
		if (command.equalsIgnoreCase("update") && query.get("updates") instanceof List)
			for (Object update : (List<?>) query.get("updates"))
				if (update instanceof Document && ((Document) update).get("u").toString().contains(".$"))
					flattenElemMatch((Document) ((Document) update).get("q"));
		return super.handleCommand(channel, databaseName, command, query);
	}

	private static void flattenElemMatch(Document filter) {
		for (String field : new ArrayList<>(filter.keySet())) {
			Object value = filter.get(field);
			if (!(value instanceof Document) || !(((Document) value).get("$elemMatch") instanceof Document))
				continue;
			Document condition = (Document) ((Document) value).get("$elemMatch");
			if (((Document) value).size() != 1 || condition.size() != 1)
				continue;
			String key = condition.keySet().iterator().next();
			if (key.startsWith("$"))
				continue;
			filter.remove(field);
			filter.put(field + "." + key, condition.get(key));
		}
	}

	private synchronized Object eval(Channel channel, String databaseName, String code) {
		Bindings bindings = engine.createBindings();
		bindings.put("__server", new Shell(channel, databaseName));
		bindings.put("__code", code);
		try {
			return engine.eval(SHELL, bindings);
		} catch (ScriptException e) {
			throw new MongoServerError(139, "JSInterpreterFailure", e.getMessage());
		}
	}

	/** What the script's db object calls: commands go to this backend's own command handling. */
	public class Shell {
		private final Channel channel;
		private final String databaseName;

		Shell(Channel channel, String databaseName) {
			this.channel = channel;
			this.databaseName = databaseName;
		}

		public Document command(Document command) {
			return EvalMemoryBackend.super.handleCommand(channel, databaseName, command.keySet().iterator().next(), command);
		}

		/** Runs a find or aggregate command and returns all its documents (one batch, as batchSize is 0). */
		@SuppressWarnings("unchecked")
		public List<Document> documents(Document command) {
			return (List<Document>) ((Document) command(command).get("cursor")).get("firstBatch");
		}

		public Object number(double value) {
			if (value == Math.rint(value) && Math.abs(value) <= Integer.MAX_VALUE) {
				return (int) value;
			}
			if (value == Math.rint(value) && Math.abs(value) < 9.007199254740992E15) {
				return (long) value;
			}
			return value;
		}

		public Instant date(double millis) {
			return Instant.ofEpochMilli((long) millis);
		}

		public BsonRegularExpression regex(String pattern, String options) {
			return new BsonRegularExpression(pattern, options);
		}
	}

	private static String readShell() {
		try (InputStream in = EvalMemoryBackend.class.getResourceAsStream("shell.js")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
