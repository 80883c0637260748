/*
 * No-op implementation of GraphMgrInterface. Every write, reset and index call returns without
 * doing anything, and every query returns null rather than an empty Graph. No method here actually
 * throws the declared GraphDbException.
 */
package ir.galnemex.commons.cm.graph.model.logic;

import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.Graph;
import ir.galnemex.commons.cm.graph.model.Vertex;

public class DummyGraphMgr implements GraphMgrInterface {

    @Override
    public void addOrUpdateVertex(Vertex v) throws GraphDbException {
        // dummy implemntation. do nothing.
    }

    @Override
    public void deleteVertex(Vertex v) throws GraphDbException {
        // dummy implemntation. do nothing.
    }

    @Override
    public void addOrUpdateEdge(Edge e) throws GraphDbException {
        // dummy implemntation. do nothing.

    }

    @Override
    public void deleteEdge(Edge e) throws GraphDbException {

    }

    /**
     * Returns null, as getNearNodes and getAllShortestPath also do, so callers given this manager
     * must check results for null before reading them.
     */
    @Override
    public Graph getCommonNeighbours(Vertex v1, Vertex v2, String commonNeighbourType) throws GraphDbException {
        return null;
    }

    @Override
    public Graph getNearNodes(Vertex source, Integer depth, String validDestinationType) throws GraphDbException {
        return null;
    }

    @Override
    public Graph getAllShortestPath(Vertex src, Vertex dest) throws GraphDbException {
        return null;
    }

    @Override
    public void resetDB() throws GraphDbException{
        //do nothing
    }

    @Override
    public void createIndexForEntityType(String entityTypeKey) {
        
    }
    

}
