/*
 * Holds one link between two Vertex values, with its own uid, direction, weight and label. It is
 * built either field by field, as when reading back from the graph store, or from a Relation, as
 * when storing one. The annotated getSourceUid and getDestUid expose the endpoint uids as separate
 * JSON properties.
 */
package ir.galnemex.commons.cm.graph.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;

public class Edge {

	private Vertex sourceVertex;
	private Vertex destVertex;
	@JsonProperty
	private String uid;
	@JsonProperty
	private int direction;
	@JsonProperty
	private double weight;
	@JsonProperty
	private String label;

	/**
	 * Leaves both vertices null, which the uid getters allow for.
	 */
	public Edge() {}

	public Edge(String uid, Vertex sourceVertex, Vertex destVertex, int direction, double weight, String label) {
		this.uid = uid;
		this.sourceVertex = sourceVertex;
		this.destVertex = destVertex;
		this.direction = direction;
		this.weight = weight;
		this.label = label;
	}

	/**
	 * Creates new Vertex objects from the relation's source and destination type and uid. The
	 * label is always the forward label, whatever the direction value.
	 */
	public Edge(Relation relation) {
		this.sourceVertex = getSourceVertex(relation);
		this.destVertex = getDestVertex(relation);
		this.uid = relation.getUid();
		this.direction = relation.getRelationDirection();
		this.weight = relation.getRelationWeight();
		this.label = relation.getForwardRelationLabel();
	}

	private Vertex getSourceVertex(Relation relation) {
		return new Vertex(relation.getSourceEntityType(), relation.getSourceEntityUid());
	}

	private Vertex getDestVertex(Relation relation) {
		return new Vertex(relation.getDestEntityType(), relation.getDestEntityUid());
	}

	@JsonProperty
	public String getSourceUid() {
		// Returns null instead of throwing when no source vertex is set, for example after the
		// no-argument constructor.
		Vertex sv = getSourceVertex();
		if (sv == null)
			return null;
		return sv.getUid();
	}

	@JsonProperty
	public String getDestUid() {
		// Same null handling as the source side.
		Vertex dv = getDestVertex();
		if (dv == null)
			return null;
		return dv.getUid();
	}

	public Vertex getSourceVertex() {
		return sourceVertex;
	}

	public void setSourceVertex(Vertex sourceVertex) {
		this.sourceVertex = sourceVertex;
	}

	public Vertex getDestVertex() {
		return destVertex;
	}

	public void setDestVertex(Vertex destVertex) {
		this.destVertex = destVertex;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "Edge [sourceVertex=" + sourceVertex + ", destVertex=" + destVertex + ", uid=" + uid + ", direction=" + direction + ", weight=" + weight
				+ ", label=" + label + "]";
	}

}
