package ir.galnemex.commons.cm.graph.api.dto;

import ir.galnemex.commons.cm.graph.model.Vertex;

/**
 * Request body of the common neighbours query: the two vertices whose shared neighbours are
 * looked for.
 */
public class CommonNodesQueryDTO {

	private Vertex vertex1;
	private Vertex vertex2;

	public Vertex getVertex1() {
		return vertex1;
	}

	public void setVertex1(Vertex vertex1) {
		this.vertex1 = vertex1;
	}

	public Vertex getVertex2() {
		return vertex2;
	}

	public void setVertex2(Vertex vertex2) {
		this.vertex2 = vertex2;
	}

}
