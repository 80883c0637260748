/*
 * Builds Cypher text for a graph of entity nodes linked by "relates" relationships and runs it on
 * the Neo4jJdbcConnection bean, which is fetched from the Spring context on every call. Labels are
 * wrapped in backticks and string values are escaped before being joined into the query. Writes
 * use MERGE, so adding the same item again updates it instead of copying it. Reads return paths or
 * rows whose nodes and relationships are mapped back into Vertex and Edge objects and added to a
 * Graph without repeats, and then the open statement is closed.
 */
package ir.galnemex.commons.cm.graph.model.dao;

import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.Graph;
import ir.galnemex.commons.cm.graph.model.Vertex;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Neo4jJdbcGraphDAO {

	/**
	 * Both lookups need the application context to be initialized first.
	 */
	public static Neo4jJdbcGraphDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(Neo4jJdbcGraphDAO.class);
	}

	public Neo4jJdbcConnection getJdbcConnection() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(Neo4jJdbcConnection.class);
	}

	private ResultSet executeQuery(String query) {
		return getJdbcConnection().executeQuery(query);
	}

	private void executeUpdate(String query) {
		getJdbcConnection().executeUpdate(query);
	}

	// Escapes a value placed inside a single-quoted Cypher string literal
	private static String quoteValue(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled first so the backslash added before a quote is not doubled
		// again: it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Wraps a label in backticks so it cannot alter the query
	private static String quoteLabel(String label) {
		if (label == null)
			return null;
		// Embedded backticks are doubled, so a`b becomes `a``b`.
		return "`" + label.replace("`", "``") + "`";
	}

	public void createIndexForEntityType(String entityTypeKey) {
		String query = "CREATE INDEX ON :" + quoteLabel(entityTypeKey) + "(uid)";
		getJdbcConnection().executeUpdate(query);
	}

	public void addOrUpdateVertex(Vertex vertex) {
		// The match uses both uid and entityTypeKey, so the same uid under another type makes a
		// separate node.
		String query = "MERGE (:" + quoteLabel(vertex.getEntityTypeKey()) + " {uid: '" + quoteValue(vertex.getUid()) + "', entityTypeKey: '"
				+ quoteValue(vertex.getEntityTypeKey()) + "'})";
		executeUpdate(query);
	}

	public void deleteVertex(Vertex vertex) {
		// A plain DELETE like this fails in Neo4j while the node still has relationships.
		String query = "MATCH" + " (v:" + quoteLabel(vertex.getEntityTypeKey()) + " {uid: '" + quoteValue(vertex.getUid()) + "'})";
		query += "\n";
		query += "DELETE v";
		executeUpdate(query);
	}

	/**
	 * Copies the edge's fields and both endpoints' type and uid onto the relationship, so
	 * convertMapToEdge can rebuild an Edge from the relationship's properties alone. Direction and
	 * weight are stored as quoted strings, for example '2' and '1.0'. Both vertices must be
	 * non-null.
	 */
	private String getEdgeInfoForStorage(Edge edge, String alias) {
		String out = "";
		out += alias + ".uid= '" + quoteValue(edge.getUid()) + "'";
		out += ", ";
		out += alias + ".label= '" + quoteValue(edge.getLabel()) + "'";
		out += ", ";
		out += alias + ".direction= '" + edge.getDirection() + "'";
		out += ", ";
		out += alias + ".weight= '" + edge.getWeight() + "'";
		out += ", ";

		// Edge source & dest
		out += alias + ".sourceType= '" + quoteValue(edge.getSourceVertex().getEntityTypeKey()) + "'";
		out += ", ";
		out += alias + ".sourceUid= '" + quoteValue(edge.getSourceVertex().getUid()) + "'";
		out += ", ";
		out += alias + ".destType= '" + quoteValue(edge.getDestVertex().getEntityTypeKey()) + "'";
		out += ", ";
		out += alias + ".destUid= '" + quoteValue(edge.getDestVertex().getUid()) + "'";

		return out;
	}

	private String getEdgeBeginChar(Edge edge) {
		if (edge.getDirection() == 2)
			return "<-";
		else
			return "-";

	}

	public void addOrUpdateEdge(Edge edge) {
		String query = "";
		Vertex source = edge.getSourceVertex();
		Vertex dest = edge.getDestVertex();

		// Merges both endpoint nodes first so the relationship MERGE has nodes to attach to, and
		// missing endpoints are created on the way.
		query += "MERGE (source:" + quoteLabel(source.getEntityTypeKey()) + " {uid: '" + quoteValue(source.getUid()) + "', entityTypeKey: '"
				+ quoteValue(source.getEntityTypeKey()) + "'})";
		query += "\n";
		query += "MERGE (dest:" + quoteLabel(dest.getEntityTypeKey()) + " {uid: '" + quoteValue(dest.getUid()) + "', entityTypeKey: '"
				+ quoteValue(dest.getEntityTypeKey()) + "'})";
		query += "\n";
		query += "MERGE (source)-[r:relates {uid: '" + quoteValue(edge.getUid()) + "'}]->(dest)";
		query += "\n";
		// SET runs on both new and existing matches, which refreshes label, direction, weight and
		// endpoints for an edge already stored under this uid.
		query += "SET " + getEdgeInfoForStorage(edge, "r");

		executeUpdate(query);
	}

	public void deleteEdge(Edge edge) {
		String query = "";

		// Matches a relationship of any type or endpoints that carries this uid, and deletes every
		// such match.
		query += "MATCH (source)-[r {uid: '" + quoteValue(edge.getUid()) + "'}]->(dest)";
		query += "\n";
		query += "DELETE r";

		executeUpdate(query);
	}

	/**
	 * Each row must have "edges" and "vertices" columns that hold lists of property maps.
	 */
	private Graph convertToGraphAndClose(ResultSet res) {
		Graph out = new Graph();
		try {
			while (res.next()) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> edges = (List<Map<String, Object>>) res.getObject("edges");
				for (Map<String, Object> edge : edges) {
					out.addToEdgesIfNotExists(convertMapToEdge(edge));
				}

				@SuppressWarnings("unchecked")
				List<Map<String, Object>> vertices = (List<Map<String, Object>>) res.getObject("vertices");
				for (Map<String, Object> vertex : vertices) {
					out.addToVerticesIfNotExists(convertMapToVertex(vertex));
				}

			}
			// Closing the statement that executeQuery left open also closes this ResultSet, under
			// the JDBC rules.
			Statement statement = res.getStatement();

			if (statement != null) {
				statement.close();
			}

			return out;
		} catch (SQLException e) {
			throw new RuntimeException("", e);
		}

	}

	private Edge convertMapToEdge(Map<String, Object> map) {
		Vertex sourceVertex = new Vertex((String) map.get("sourceType"), (String) map.get("sourceUid"));
		Vertex destVertex = new Vertex((String) map.get("destType"), (String) map.get("destUid"));

		// Accepts the string form written by getEdgeInfoForStorage as well as native values. A
		// non-string direction must be an Integer and a non-string weight a Double, or the cast
		// fails.
		int direction = -1;
		Object directionObject = map.get("direction");
		if (directionObject instanceof String)
			direction = Integer.valueOf((String) directionObject);
		else
			direction = (int) directionObject;

		double weight = -1d;
		Object weightObject = map.get("weight");
		if (weightObject instanceof String)
			weight = Double.valueOf((String) weightObject);
		else
			weight = (double) weightObject;

		return new Edge((String) map.get("uid"), sourceVertex, destVertex, direction, weight, (String) map.get("label"));
	}

	private Vertex convertMapToVertex(Map<String, Object> map) {
		String entityTypeKey = (String) map.get("entityTypeKey");
		String uid = (String) map.get("uid");
		return new Vertex(entityTypeKey, uid);
	}

	public Graph getNearNodes(Vertex source, Integer depth, String validDestinationType) {
		String validTypesQuery = "";
		// A blank type puts no label on the end node, so any type is allowed.
		if (StringUtils.isNotBlank(validDestinationType))
			validTypesQuery = ":" + quoteLabel(validDestinationType);

		// A missing depth becomes 2 and anything above 6 is cut to 6, so 10 gives paths of 1 to 6
		// hops.
		if (depth == null)
			depth = 2;
		if (depth > 6)
			depth = 6;

		String query = "";

		query += "MATCH n = ";
		query += "(sourceNode:" + quoteLabel(source.getEntityTypeKey()) + "{uid:'" + quoteValue(source.getUid()) + "'})-[relation*1.." + depth
				+ "]->(neiNodes" + validTypesQuery + ")";
		query += "\n";
		query += "RETURN nodes(n) as vertices, relationships(n) as edges";
		query += "\n";
		// Limits the number of path rows, not the number of distinct nodes.
		query += "Limit 100";

		ResultSet res = executeQuery(query);
		Graph output = null;
		output = convertToGraphAndClose(res);
		return output;
	}

	public Graph getAllShortestPath(Vertex source, Vertex dest) {
		String query = "";

		// Finds every shortest path of 1 to 6 hops that follows relationship direction from source
		// to destination.
		query += "Match c=allShortestPaths((sourceNode:" + quoteLabel(source.getEntityTypeKey()) + " {uid:'" + quoteValue(source.getUid()) + "'})"
				+ "-[relation*1..6]->" + "(destNode:" + quoteLabel(dest.getEntityTypeKey()) + " {uid:'" + quoteValue(dest.getUid()) + "'})" + ")";
		query += "\n";
		query += "RETURN nodes(c) as vertices, relationships(c) as edges";
		query += "\n";
		query += "Limit 100";

		ResultSet res = executeQuery(query);
		Graph output = convertToGraphAndClose(res);
		return output;
	}

	public Graph getWeightedShortestPath(Vertex source, Vertex dest) {
		throw new UnsupportedOperationException("Will be implemented soon.");
	}

	public Graph getCommonNeighbours(Vertex vertex1, Vertex vertex2, String direction) {

		String query = "";
		// "outgoing": both heads point to the neighbour; "incoming": the neighbour points to both; "both": either way.
		String r1 = "outgoing".equals(direction) ? "-[r1]->" : "incoming".equals(direction) ? "<-[r1]-" : "-[r1]-";
		String r2 = "outgoing".equals(direction) ? "<-[r2]-" : "incoming".equals(direction) ? "-[r2]->" : "-[r2]-";
		query += "MATCH (firstHead:" + quoteLabel(vertex1.getEntityTypeKey()) + ")" + r1 + "(neighbour)" + r2 + "(secondHead:"
				+ quoteLabel(vertex2.getEntityTypeKey()) + ")";
		query += "\n";
		query += "WHERE firstHead.uid =" + "'" + quoteValue(vertex1.getUid()) + "'" + " AND secondHead.uid = '" + quoteValue(vertex2.getUid()) + "'";
		query += "\n";
		query += "RETURN r1,neighbour,r2";
		query += "\n";
		query += "Limit 100";

		ResultSet res = executeQuery(query);
		Graph out = new Graph();

		// Both heads are put in the result even when no row matches.
		out.addToVerticesIfNotExists(vertex1);
		out.addToVerticesIfNotExists(vertex2);

		try {
			while (res.next()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> neighbourVertexMap = (Map<String, Object>) res.getObject("neighbour");
				out.addToVerticesIfNotExists(convertMapToVertex(neighbourVertexMap));

				@SuppressWarnings("unchecked")
				Map<String, Object> r1EdgeMap = (Map<String, Object>) res.getObject("r1");
				out.addToEdgesIfNotExists(convertMapToEdge(r1EdgeMap));

				@SuppressWarnings("unchecked")
				Map<String, Object> r2EdgeMap = (Map<String, Object>) res.getObject("r2");
				out.addToEdgesIfNotExists(convertMapToEdge(r2EdgeMap));
			}
			Statement statement = res.getStatement();

			if (statement != null) {
				statement.close();
			}
			return out;
		} catch (SQLException e) {
			throw new RuntimeException("", e);
		}
	}

	public void resetDB() {
		// Removes connected nodes together with their relationships first, then the isolated nodes
		// that remain, since deleting a node that still has relationships fails.
		executeUpdate("MATCH (n1)-[r]-(n2) DELETE n1, n2, r");
		executeUpdate("MATCH (n) DELETE n");
	}

}
