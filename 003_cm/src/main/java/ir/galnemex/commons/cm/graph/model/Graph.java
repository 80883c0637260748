package ir.galnemex.commons.cm.graph.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A query result of the graph store: its vertices and edges, each held once. Vertices are the same
 * when entity type key and uid match, edges when their uids match.
 */
public class Graph {

	@JsonProperty
	private List<Vertex> vertices = new ArrayList<>();
	@JsonProperty
	private List<Edge> edges = new ArrayList<>();

	public Graph() {
	}

	public void addToVerticesIfNotExists(Vertex vertex) {
		for (Vertex v : vertices) {
			if (Objects.equals(v.getEntityTypeKey(), vertex.getEntityTypeKey())
					&& Objects.equals(v.getUid(), vertex.getUid()))
				return;
		}
		vertices.add(vertex);
	}

	public void addToEdgesIfNotExists(Edge edge) {
		for (Edge e : edges) {
			if (Objects.equals(e.getUid(), edge.getUid()))
				return;
		}
		edges.add(edge);
	}

	@Override
	public String toString() {
		return "Graph [vertices=" + vertices + ", edges=" + edges + "]";
	}

}
