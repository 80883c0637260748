/*
 * Contract for a graph store. Write methods add, update or delete single vertices and edges. Query
 * methods return a Graph built from given vertices, and resetDB acts on the whole store. Every
 * method except createIndexForEntityType declares the checked GraphDbException.
 */
package ir.galnemex.commons.cm.graph.model.logic;

import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.Graph;
import ir.galnemex.commons.cm.graph.model.Vertex;

public interface GraphMgrInterface {

    /**
     * Declares no checked exception, so implementations cannot throw GraphDbException from it.
     */
    public void createIndexForEntityType(String entityTypeKey);

    public void addOrUpdateVertex (Vertex v) throws GraphDbException;

    public void deleteVertex (Vertex v) throws GraphDbException;

    public void addOrUpdateEdge (Edge e) throws GraphDbException;

    public void deleteEdge (Edge e) throws GraphDbException;

    public Graph getCommonNeighbours(Vertex v1, Vertex v2, String commonNeighbourType) throws GraphDbException;

    public Graph getNearNodes(Vertex source, Integer depth, String validDestinationType) throws GraphDbException;

    public Graph getAllShortestPath (Vertex src , Vertex dest) throws GraphDbException;

    public void resetDB() throws GraphDbException;

}
