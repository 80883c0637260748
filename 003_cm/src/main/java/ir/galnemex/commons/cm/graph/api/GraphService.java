/*
 * Serves graph queries over HTTP under /graph. Each endpoint turns its request parameters into
 * Vertex values and passes them to the injected graph manager, and the manager's Graph result is
 * returned. A GraphDbException from the manager is passed on to the caller.
 */
package ir.galnemex.commons.cm.graph.api;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.graph.api.dto.CommonNodesQueryDTO;
import ir.galnemex.commons.cm.graph.model.Graph;
import ir.galnemex.commons.cm.graph.model.Vertex;
import ir.galnemex.commons.cm.graph.model.logic.GraphDbException;
import ir.galnemex.commons.cm.graph.model.logic.GraphMgrInterface;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/graph")
public class GraphService extends AbstractJsonService {

	@Autowired
	public GraphMgrInterface graphMgr;

	@GET
	@Path("/nearest")
	public Graph getNearest(@QueryParam("startNodeType") String startNodeType, @QueryParam("startNodeUid") String startNodeUid,
			@QueryParam("depth") @DefaultValue("2") int depth, @QueryParam("neighborType") String neighborTypeString) throws GraphDbException {

		// depth is a primitive int, so a request without the parameter arrives as the declared default of 2.
		return graphMgr.getNearNodes(new Vertex(startNodeType, startNodeUid), depth, neighborTypeString);

	}

	@GET
	@Path("/allShortestPath")
	public Graph getAllShortestPath(@QueryParam("startNodeUid") String startNodeUid, @QueryParam("endNodeUid") String endNodeUid,
			@QueryParam("startNodeType") String startNodeType, @QueryParam("endNodeType") String endNodeType) throws GraphDbException {

		// Each uid is paired with the type of the same end, even though the parameters are
		// declared in a different order.
		return graphMgr.getAllShortestPath(new Vertex(startNodeType, startNodeUid), new Vertex(endNodeType, endNodeUid));
	}

	@POST
	@Path("commonNeighbours")
	public Graph getCommonVertices(@QueryParam("direction") String direction, CommonNodesQueryDTO dto) throws GraphDbException {
		// Null or "both" gives "both", and "incoming" stays as it is. Any other value, including
		// "Incoming" in another case, becomes "outgoing".
		String dir;
		if (direction == null || direction.equals("both"))
			dir = "both";
		else if (direction.equals("incoming"))
			dir = "incoming";
		else
			dir = "outgoing";
		// The two vertices come from the request body rather than from query parameters.
		return graphMgr.getCommonNeighbours(dto.getVertex1(), dto.getVertex2(), dir);

	}

}
