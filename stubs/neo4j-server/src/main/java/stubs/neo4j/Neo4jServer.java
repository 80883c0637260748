/*
 * Local Neo4j server launcher for development and tests, not part of the program: starts a real
 * Neo4j 3.5 (the server code comes from the neo4j-harness jars) with bolt on 127.0.0.1 at the port of
 * the first argument, else the system property "neo4j.boltPort", else 7687, and http on 127.0.0.1 at
 * the second argument, else "neo4j.httpPort", else 7474; https and authentication are off. The
 * database lives in a new folder under "neo4j.dir" (default target/servers/neo4j), removed on stop.
 * Needs --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED
 * on Java 9+. Runs until the process is stopped.
 */
package stubs.neo4j;

import java.io.File;

import org.neo4j.harness.ServerControls;
import org.neo4j.harness.TestServerBuilders;

public class Neo4jServer {

	public static void main(String[] args) throws InterruptedException {
		String boltPort = args.length > 0 ? args[0] : System.getProperty("neo4j.boltPort", "7687");
		String httpPort = args.length > 1 ? args[1] : System.getProperty("neo4j.httpPort", "7474");
		File dir = new File(System.getProperty("neo4j.dir", "target/servers/neo4j"));
		dir.mkdirs();
		final ServerControls server = TestServerBuilders.newInProcessBuilder(dir)
				.withConfig("dbms.connector.bolt.enabled", "true")
				.withConfig("dbms.connector.bolt.listen_address", "127.0.0.1:" + boltPort)
				.withConfig("dbms.connector.http.enabled", "true")
				.withConfig("dbms.connector.http.listen_address", "127.0.0.1:" + httpPort)
				.withConfig("dbms.connector.https.enabled", "false")
				.withConfig("dbms.security.auth_enabled", "false")
				.newServer();
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("Neo4j listening on bolt 127.0.0.1:" + boltPort + ", http 127.0.0.1:" + httpPort);
		Thread.currentThread().join();
	}
}
