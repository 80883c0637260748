/*
 * Forwards each GraphMgrInterface call unchanged to the Neo4jJdbcGraphDAO instance and returns its
 * Graph results as they come. The manager holds no state and adds no validation or caching. Any
 * exception or null result comes straight from the DAO.
 */
package ir.galnemex.commons.cm.graph.model.logic;

import ir.galnemex.commons.cm.graph.model.Edge;
import ir.galnemex.commons.cm.graph.model.Graph;
import ir.galnemex.commons.cm.graph.model.Vertex;
import ir.galnemex.commons.cm.graph.model.dao.Neo4jJdbcGraphDAO;

public class Neo4jJdbcGraphMgr implements GraphMgrInterface {

    @Override
    public void createIndexForEntityType(String entityTypeKey) {
        getDAO().createIndexForEntityType(entityTypeKey);
    }

    @Override
    public void addOrUpdateVertex(Vertex v) throws GraphDbException {
        getDAO().addOrUpdateVertex(v);
    }

    @Override
    public void deleteVertex(Vertex v) throws GraphDbException {
        getDAO().deleteVertex(v);
    }

    @Override
    public void addOrUpdateEdge(Edge e) throws GraphDbException {
        getDAO().addOrUpdateEdge(e);
    }

    @Override
    public void deleteEdge(Edge e) throws GraphDbException {
        getDAO().deleteEdge(e);
    }

    @Override
    public Graph getCommonNeighbours(Vertex v1, Vertex v2, String commonNeighbourType) throws GraphDbException {
        return getDAO().getCommonNeighbours(v1,v2,commonNeighbourType);
    }

    @Override
    public Graph getNearNodes(Vertex source, Integer depth, String validDestinationType) throws GraphDbException {
        return getDAO().getNearNodes(source,depth,validDestinationType);
    }

    @Override
    public Graph getAllShortestPath(Vertex src, Vertex dest) throws GraphDbException {
        return getDAO().getAllShortestPath(src,dest);
    }

    @Override
    public void resetDB() throws GraphDbException {
        getDAO().resetDB();
    }


    /**
     * Looked up on every call instead of being kept in a field, so each operation uses whatever
     * instance getInstance returns at that moment.
     */
    private Neo4jJdbcGraphDAO getDAO() {
        return Neo4jJdbcGraphDAO.getInstance();
    }

}
