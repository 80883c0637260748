/*
 * Read-only analytics endpoints over the topic tree. They give per-topic subtree sizes, a global
 * node count and level, and per-entity-type instance counts for one topic. Each endpoint first
 * checks a permission through cmAccessChecker. The analysis endpoint writes an event-log entry
 * marked FAILED before doing any work. It updates that entry to succeeded only after building its
 * result, so a denied or failing request leaves a failed record.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicAnalysisListDTO;
import ir.galnemex.commons.cm.aspect.topic.core.TopicAuthorizer;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.EntityInstanceMgr_TopicRelated;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;

@Path("topic/report/")
public class TopicReportService extends AbstractJsonService {

	/*
	 * Constants
	 */

	protected static final String PARAM_UID = "uid";

	/**
	 * The ".+" pattern lets the topic uid contain slashes.
	 */
	protected static final String PATH_PARAM_PART_UID = "{" + PARAM_UID + ": .+}";

	/*
	 * Dependencies
	 */

	@Autowired
	private CmContextInterface cmContext;
	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;
	@Autowired
	private TopicAuthorizer topicAuthorizer;
	@Autowired
	private EntityInstanceMgr_TopicRelated topicEntityMgr;
	@Autowired
	private TopicMgr topicMgr;

	/*
	 * Methods
	 */

	@SuppressWarnings("deprecation")
	@GET
	@Path("detail_stat")
	public JsonNode getTopicsDetail() throws AccessDeniedException, JsonProcessingException, IOException {

		cmAccessChecker.checkAccess("see_analytic_dashboard_page");
		// One JSON object is added per map entry, so the array follows the iteration order of the
		// map that getSubtreeSizeReport returns.
		ArrayNode an = JsonNodeFactory.instance.arrayNode();

		Map<Topic, Integer> result = topicMgr.getSubtreeSizeReport();
		Iterator<Entry<Topic, Integer>> it = result.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Topic, Integer> entry = it.next();
			ObjectNode on = JsonNodeFactory.instance.objectNode();
			on.put("uid", entry.getKey().getExtuid());
			on.put("name", entry.getKey().getName());
			// childCount carries the map value for that topic unchanged.
			on.put("childCount", entry.getValue());
			an.add(on);
		}
		return an;

	}

	@GET
	@Path("global_stat")
	public JsonNode getTopicsReport() throws AccessDeniedException, JsonProcessingException, IOException {

		cmAccessChecker.checkAccess("see_analytic_dashboard_page");
		int level = topicMgr.getHeight();
		ObjectNode out = JsonNodeFactory.instance.objectNode();
		out.put("nodeCount", topicMgr.countAll());
		// The reported level is the height minus one; a height of 3 is returned as level 2.
		out.put("level", level - 1);
		return out;

	}

	@GET
	@Path("analysis/" + PATH_PARAM_PART_UID)
	public TopicAnalysisListDTO getTopicAnalysis(@DefaultValue("false") @QueryParam("showDeleted") boolean showDeleted, @PathParam(PARAM_UID) final String topicUid, @Context HttpServletRequest requestContext)
			throws AccessDeniedException {
		cmAccessChecker.checkAccess("analysisReportsViewer");
		// The log entry records the user, remote address and topic uid as JSON. It is created with
		// status FAILED so that every early exit below leaves it failed.
		String logUid = EventLogManager.getInstance().addEventLog(Level.INFO, "topic.view_analysis", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(),
				JsonNodeFactory.instance.objectNode().put("topicUid", topicUid).toString(), Status.FAILED);

		Topic topic = TopicMgr.getInstance().getByExtuid(topicUid);
		// A missing topic and a topic the authorizer rejects both end in AccessDeniedException, so
		// the caller cannot tell the two apart.
		if (topic != null && topicAuthorizer.isAccessible(topic)) {
			boolean hasAccessToDeletedEntities = false;
			if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
				hasAccessToDeletedEntities = true;
			}

			TopicAnalysisListDTO result = new TopicAnalysisListDTO();
			// Every registered entity type is queried in turn, one count call per type.
			List<EntityType> list = EntityTypeMgr.getInstance().list();
			for (EntityType entityType : list) {
				long count = -1;
				try {
					count = topicEntityMgr.countByTopic(entityType.getKey(), topicUid, hasAccessToDeletedEntities);
				} catch (EntityTypeNotFoundException e) {
					throw new IllegalStateException(e);
				}
				// Types with no matching instances are left out, so the result lists only types
				// with a positive count.
				if (count > 0)
					result.add(entityType.getKey(), entityType.getName(), count);
			}

			// Reached only when every count succeeded; any exception above skips this and leaves
			// the log entry FAILED.
			EventLogManager.getInstance().updateStatusToSucceeded(logUid);
			return result;
		} else {
			throw new AccessDeniedException();
		}
	}

}
