/*
 * Local Elasticsearch server launcher for development and tests, not part of the program: starts a
 * real Elasticsearch 1.7.6 node (the server code comes from the elasticsearch jar) on 127.0.0.1 with
 * the transport port from the first argument, else the system property "elasticsearch.port", else
 * 9300, and the cluster name from the second argument, else "elasticsearch.clusterName", else
 * "commons". HTTP and multicast are off, indexes get 1 shard and 0 replicas, data goes under the
 * folder of "elasticsearch.dataDir" (default target/servers/es-data). Runs until the process is stopped.
 */
package stubs.elasticsearch;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class ElasticsearchServer {

	public static void main(String[] args) throws InterruptedException {
		String port = args.length > 0 ? args[0] : System.getProperty("elasticsearch.port", "9300");
		String clusterName = args.length > 1 ? args[1] : System.getProperty("elasticsearch.clusterName", "commons");
		String dataDir = System.getProperty("elasticsearch.dataDir", "target/servers/es-data");
		ImmutableSettings.Builder settings = ImmutableSettings.settingsBuilder()
				.put("path.home", dataDir)
				.put("path.data", dataDir)
				.put("network.host", "127.0.0.1")
				.put("transport.tcp.port", port)
				.put("http.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false)
				.put("index.number_of_shards", 1)
				.put("index.number_of_replicas", 0);
		final Node node = NodeBuilder.nodeBuilder().local(false).clusterName(clusterName).settings(settings).build();
		Runtime.getRuntime().addShutdownHook(new Thread(node::close));
		try {
			node.start();
			node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		} catch (RuntimeException e) {
			// The node's own threads would keep the process alive after a failed start (e.g. port in use).
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("Elasticsearch node listening on 127.0.0.1:" + port + " (cluster " + clusterName + ")");
		Thread.currentThread().join();
	}
}
