/*
 * Searches topics by a free-text query: after the read_tree check it logs a FAILED search event,
 * asks TopicMgr for matches, and keeps only those within the caller's secret level that
 * topicAuthorizer allows. Each kept topic is added together with its parent through
 * addTopicAndParent, and the log entry is marked succeeded only when matches were found.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicTreeListDTO;
import ir.galnemex.commons.cm.aspect.topic.core.TopicAuthorizer;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;

@Path("topic_search")
public class TopicSearchService extends AbstractJsonService {
	protected static final String PARAM_UID = "uid";
	protected static final String PATH_PARAM_PART_UID = "{uid: .+}";
	@Autowired
	private CmContextInterface<?> cmContext;
	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;
	@Autowired
	private TopicAuthorizer topicAuthorizer;
    @Autowired
    private EventLogManager eventLogManager;

	@GET
	public TopicTreeListDTO getTreeList(@QueryParam("query") String query, @Context HttpServletRequest requestContext) throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tree");

        String logUid = EventLogManager.getInstance().addEventLog(Level.INFO, "topic.search", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(),
                JsonNodeFactory.instance.objectNode().put("query", query).toString()
            , Status.FAILED);

		List<Topic> topics = TopicMgr.getInstance().searchByQuery(query);
		// With no matches the method returns an empty DTO early, leaving the search log entry
		// FAILED.
		if (topics == null || topics.size() == 0) {
			return new TopicTreeListDTO(0L);
		}

		// The size given is the count of unfiltered matches, so it can be larger than the number
		// of topics actually added below.
		TopicTreeListDTO response = new TopicTreeListDTO(topics.size());
		for (Topic topic : topics) {
			if (cmContext.getCurrentUserSecretLevel() >= topic.getSecretLevel())
				if (topicAuthorizer.isAccessible(topic))
					response.addTopicAndParent(topic);
		}
        EventLogManager.getInstance().updateStatusToSucceeded(logUid);
		return response;
	}

}
