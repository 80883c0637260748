/*
 * Stand-in for a MongoDB server used for development and tests: starts EvalMemoryBackend on
 * 127.0.0.1, port from the first argument, else the system property "mongo.port", else 27017,
 * and keeps running until the process is stopped.
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;

public class MongoStandInServer {

	public static void main(String[] args) throws InterruptedException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));
		MongoServer server = new MongoServer(new EvalMemoryBackend());
		server.bind("127.0.0.1", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
