/*
 * Serves read-only REST endpoints under /event_log for browsing event logs: a filtered, paged
 * listing with its total count, the known log types and object types, a search over logged
 * objects, and a CSV export. Every endpoint calls the access checker with the same permission key
 * before touching any data, so an AccessDeniedException ends the request before a query runs. The
 * Spring-injected EventLogManager does the querying and writing, and EventLogTypeMgr supplies the
 * type lists.
 */
package ir.galnemex.commons.event_logging.api;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.event_logging.model.EventLogAccessChecker;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.SimpleEntityRepresentation;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.event_logging.model.logic.EventLogTypeMgr;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogObjectType;
import ir.galnemex.commons.event_logging.model.type_provider.EventLogType;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/event_log")
public class EventLogService {

    /**
     * Permission key that every endpoint in this class passes to checkAccess, so changing it
     * changes what gates all of them at once.
     */
    private static final String SEE_EVENT_LOG = "eventLog_access";

    @Autowired
    private EventLogAccessChecker accessChecker;

    @Autowired
    private EventLogTypeMgr eventLogTypeMgr;

    @Autowired
    private EventLogManager eventLogManager;

    /**
     * Query parameters left out arrive as null and are passed through as null filters, except
     * pageNum and pageSize, which default to 1 and 10.
     */
    @GET
    @Path("items")
    @Produces(MediaType.APPLICATION_JSON)
    public ObjectNode getList(@DefaultValue("1") @QueryParam("pageNum") int pageNumber, @QueryParam("pageSize") @DefaultValue("10") int pageSize, @QueryParam("type") String type, @QueryParam("ip_address") String ipAddress, @QueryParam("username") String username, @QueryParam("from_date") Long fromDate, @QueryParam("to_date") Long toDate, @QueryParam("object_uid") String objectUid, @QueryParam("object_type") String objectType, @QueryParam("from_level") Integer fromLevelNum, @QueryParam("to_level") Integer toLevelNum, @QueryParam("status") Integer statusNum) throws AccessDeniedException {
        // Each level bound stays null when absent; otherwise toLevel receives TRACE as the second
        // argument for the lower bound and FATAL for the upper.
        Level fromLevel = fromLevelNum != null ? Level.toLevel(fromLevelNum, Level.TRACE) : null;
        Level toLevel = toLevelNum != null ? Level.toLevel(toLevelNum, Level.FATAL) : null;
        Status status = statusNum != null ? Status.toStatus(statusNum) : null;

        // The parameter conversions above run before this check, but nothing is read from the
        // managers until it passes.
        accessChecker.checkAccess(SEE_EVENT_LOG);
        ObjectNode result = new ObjectNode(JsonNodeFactory.instance);
        // The object filter is built from object_type and object_uid with a null display string,
        // since only the type and uid take part in filtering.
        result.put("items", eventLogManager.getList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, fromLevel, toLevel, status, new SimpleEntityRepresentation(objectType, objectUid, null)));
        // countLogs gets the same filters as the items query but no page arguments, so "size" is
        // the total across all pages; for example, 25 matches with pageSize 10 gives three pages.
        result.put("size", eventLogManager.countLogs(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel, status, new SimpleEntityRepresentation(objectType, objectUid, null)));
        return result;
    }

    /**
     * Lists the configured event log types after the same permission check.
     */
    @GET
    @Path("/log_types")
    @Produces(MediaType.APPLICATION_JSON)
    public List<EventLogType> getEventLogTypes() throws AccessDeniedException {
        accessChecker.checkAccess(SEE_EVENT_LOG);
        return eventLogTypeMgr.getLogTypes();
    }

    /**
     * Lists the object types that logs can refer to, after the same permission check.
     */
    @GET
    @Path("/object_types")
    @Produces(MediaType.APPLICATION_JSON)
    public List<EventLogObjectType> getEventLogObjectTypes() throws AccessDeniedException {
        accessChecker.checkAccess(SEE_EVENT_LOG);
        return eventLogTypeMgr.getLogObjectTypes();
    }

    /**
     * The search text q defaults to an empty string rather than null, and paging defaults to page
     * 1 of 10.
     */
    @GET
    @Path("/object/items")
    @Produces(MediaType.APPLICATION_JSON)
    public ArrayNode findInObjects(@QueryParam("object_type") String object_type, @DefaultValue("") @QueryParam("q") String q, @DefaultValue("1") @QueryParam("pageNum") int pageNumber,
                                   @DefaultValue("10") @QueryParam("pageSize") int pageSize) throws AccessDeniedException {
        accessChecker.checkAccess(SEE_EVENT_LOG);
        return eventLogManager.findInObjects(object_type, q, pageNumber, pageSize);
    }

    /**
     * The export filters only on type, IP address, username and date range; it has no level,
     * status or object filters.
     */
    @GET
    @Path("/export/csv")
    @Produces("text/csv")
    public Response getCsvReport(@QueryParam("type") String type,
                                 @QueryParam("ip_address") String ipAddress, @QueryParam("from_date") Long fromDate, @QueryParam("to_date") Long toDate, @QueryParam("username") String username) throws AccessDeniedException {
        accessChecker.checkAccess(SEE_EVENT_LOG);
        // StreamingOutput defers CSV generation until the response body is written, so the manager
        // writes rows straight to the client stream instead of building the whole file in memory.
        StreamingOutput output = new StreamingOutput() {

            @Override
            public void write(OutputStream out) throws IOException, WebApplicationException {
                eventLogManager.createLogsCsvReport(type, ipAddress, username, fromDate, toDate, out);
            }
        };
        ResponseBuilder response = Response.ok(output);
        // Makes clients treat the body as a download named Logs.csv.
        response.header("Content-Disposition", "attachment; filename=Logs.csv");
        return response.build();
    }
}
