/*
 * REST resource under "topic_tree" that returns the topic hierarchy as nested DTOs, copies one
 * topic subtree under another topic, and exports the tree as PDF, DOCX, HTML or XLSX files. Each
 * public endpoint checks named permissions through the access checker before doing anything else.
 * Copy and export write an event log entry with status FAILED up front and switch it to succeeded
 * only after the work completes, so any exception or early return leaves the entry FAILED. Tree
 * reading and copying run a topic sync first; sync errors are logged and swallowed. Tree building
 * starts at the root or at the topic with the given external uid and recurses through visible
 * created children, optionally attaching entity counts from the statistics cache.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.api.entity_instance.exception.ReportBuildingException;
import ir.galnemex.commons.cm.api.entity_instance.export.JasperReportsUtil;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicTreeDTO;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.SyncTopicMgr;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicTreeStatisticsCacheMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Path("topic_tree")
public class TopicService extends AbstractJsonService {

	protected static final String PARAM_UID = "uid";
	/**
	 * Path template segment "{uid: .+}"; the regex ".+" lets the captured uid span any characters,
	 * including '/'.
	 */
	protected static final String PATH_PARAM_PART_UID = "{" + PARAM_UID + ": .+}";

	/**
	 * Shared static logger, used by syncTopics to record sync failures.
	 */
	protected static final Logger logger = Logger.getLogger(TopicService.class);

	@Autowired
	private CmContextInterface<?>			cmContext;

	@Autowired
	private CmAccessCheckerInterface		cmAccessChecker;

	/**
	 * Used for the root node's stats; the recursive helper looks up the same bean type from the
	 * application context instead.
	 */
	@Autowired
	private TopicTreeStatisticsCacheMgr	topicTreeStatisticsCacheMgr;

	@Autowired
	private TopicMgr	topicMgr;
	
	@Autowired
	protected SyncTopicMgr syncTopicMgr;

	@Autowired
	private EventLogManager eventLogManager;

	public TopicService() {
	}

	/**
	 * Returns the root node with its full subtree nested in children. For example, a root with
	 * children A (which has child A1) and B yields root→[A→[A1], B], each node carrying uid, name,
	 * ancestor display strings and child count.
	 */
	@GET
	@Path("/full_tree")
	public TopicTreeDTO getFullTreeList(@QueryParam("withStats") boolean withStats, @QueryParam("rootUid") String rootUid,@Context HttpServletRequest requestContext)
			throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tree");
		// Stats need a second permission on top of read_tree; without it the request fails even
		// though the plain tree would be readable.
		if(withStats && !cmAccessChecker.hasAccessToAny("analysisReportsViewer")) {
			throw new AccessDeniedException();
		}
		// Passed down to every stats lookup so the counts include deleted entities only for users
		// holding this permission.
		boolean hasAccessToDeletedEntities = false;
		if(cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			hasAccessToDeletedEntities = true;
		}
		// Sync runs before the topic lookup; because failures are only logged, the tree may then
		// be read from unsynced data.
		syncTopics();
		Topic rootTopic;
		if (StringUtils.isBlank(rootUid))
			rootTopic = topicMgr.getRoot();
		else
			rootTopic = topicMgr.getByExtuid(rootUid);
		// A blank uid with no root, or an unknown uid, yields a null body rather than an error
		// status.
		if (rootTopic == null)
			return null;
		TopicTreeDTO result = getResultOf(rootTopic);
		if (withStats)
			result.stats = topicTreeStatisticsCacheMgr.getNumberOfEntitiesOfTopic(rootTopic.getExtuid(),hasAccessToDeletedEntities);

		// Only visible created children are walked, the same list that getResultOf counts, so
		// noOfChild matches the number of nested entries.
		List<Topic> childTopics = rootTopic.getVisibleCreatedChildren();
		for (Topic childTopic : childTopics) {
			TopicTreeDTO fullSubTreeList = getFullSubTreeList(childTopic, withStats, hasAccessToDeletedEntities);
			result.children.add(fullSubTreeList);
		}
		return result;
	}

	/**
	 * Copies the source topic and attaches the copy as a new child of the destination; the source
	 * stays where it is.
	 */
	@POST
	@Path("/copy_tree")
	public void copyTree(@QueryParam("sourceUid") String sourceUid, @QueryParam("destUid") String destUid,@Context HttpServletRequest requestContext) throws AccessDeniedException  {
		cmAccessChecker.checkAccess("COPY_TREE");
		// The log entry is created as FAILED before any work, with the two uids inserted verbatim
		// into a JSON string.
		String logUid  = eventLogManager.addEventLog(Level.INFO, "topic.copy_tree", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(), "{\"sourceUid\":\""+sourceUid+"\",\"destUid\":\""+destUid+"\"}", Status.FAILED );
		syncTopics();
		Topic source = topicMgr.getByExtuid(sourceUid);
		Topic dest = topicMgr.getByExtuid(destUid);
		// Either uid not resolving gives a 404, and the log entry keeps status FAILED.
		if (source == null || dest == null)
			throw ResponseException.createWithStatus_NotFound("Topic not found");
		// The clone is attached to dest and dest is then updated, which persists dest with the
		// copy among its children.
		Topic copyOfSource = topicMgr.clone(source);
		dest.addToChildren(copyOfSource);
		topicMgr.update(dest);
		// Reached only when no earlier step threw.
		eventLogManager.updateStatusToSucceeded(logUid);
	}

	/**
	 * Depth-first recursion; call depth equals the depth of the subtree below the topic, and each
	 * call fetches its own stats when requested.
	 */
	private TopicTreeDTO getFullSubTreeList(Topic topic, boolean withStats,boolean hasAccessToDeletedEntities) {
		TopicTreeDTO result = getResultOf(topic);
		if (withStats) {
            // Looked up from the application context on every node rather than using the injected
            // field, which holds the same bean type.
            TopicTreeStatisticsCacheMgr topicTreeStatisticsCacheMgr = 
					  ApplicationContextProvider.getInitializedApplicationContext().getBean(TopicTreeStatisticsCacheMgr.class);
            result.stats = topicTreeStatisticsCacheMgr.getNumberOfEntitiesOfTopic(topic.getExtuid(),hasAccessToDeletedEntities);
		}

		List<Topic> childTopics = topic.getVisibleCreatedChildren();
		for (Topic childTopic : childTopics) {
			result.children.add(getFullSubTreeList(childTopic, withStats, hasAccessToDeletedEntities));
		}
		return result;
	}

	/**
	 * Builds a single node without children; callers fill the children list themselves.
	 */
	private TopicTreeDTO getResultOf(Topic topic) {
		TopicTreeDTO node = new TopicTreeDTO();
		node._uid = topic.getExtuid();
		node.name = topic.getName();
		node.displayString = topic.getAncestorsDisplayStrings();
		node.noOfChild = topic.getVisibleCreatedChildren().size();
		return node;
	}
	
	/**
	 * Requires both analysisReportsViewer and export_topic_tree. Unlike the tree read, no topic
	 * sync runs before loading the root.
	 */
	@GET
	@Path("/export/pdf")
	@Produces("application/pdf")
	public Response getPdfReport(@QueryParam("aggregated") boolean aggregated, @QueryParam("rootUid") String rootUid,@Context HttpServletRequest requestContext) throws AccessDeniedException, EntityObjectNotFoundException, ReportBuildingException {
		cmAccessChecker.checkAccess("analysisReportsViewer");
		cmAccessChecker.checkAccess("export_topic_tree");
		String logUid  = eventLogManager.addEventLog(Level.INFO, "topic.export", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(), "{\"type\":\"pdf\",\"rootUid\":\""+rootUid+ "\"}", Status.FAILED);

		boolean hasAccessToDeletedEntities = false;
		if(cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			hasAccessToDeletedEntities = true;
		}
		Topic rootTopic;
		if (StringUtils.isBlank(rootUid))
			rootTopic = topicMgr.getRoot();
		else
			rootTopic = topicMgr.getByExtuid(rootUid);
		// A missing root gives a 500 response here, unlike the null body of getFullTreeList; the
		// log entry stays FAILED.
		if (rootTopic == null)
			return Response.serverError().build();
		// The exporter returns a file path; Response.ok with a File makes the JAX-RS runtime send
		// that file's content as the body.
		String pdfFile = JasperReportsUtil.exportTreeReportToPdf(aggregated, rootTopic, hasAccessToDeletedEntities);
		File file = new File(pdfFile);
		Response.ResponseBuilder response = Response.ok(file);
		// The download name is always Report.pdf, whichever root was exported.
		response.header("Content-Disposition", "attachment; filename=Report.pdf");	
		eventLogManager.updateStatusToSucceeded(logUid);
	 	return response.build();
	}
	
	/**
	 * Same flow as getPdfReport, but produces a DOCX file and logs the type as docx.
	 */
	@GET
	@Path("/export/docx")
	@Produces("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
	public Response getDocxReport(@QueryParam("aggregated") boolean aggregated, @QueryParam("rootUid") String rootUid,@Context HttpServletRequest requestContext) throws AccessDeniedException, EntityObjectNotFoundException, ReportBuildingException {
		cmAccessChecker.checkAccess("analysisReportsViewer");
		cmAccessChecker.checkAccess("export_topic_tree");
		String logUid  = eventLogManager.addEventLog(Level.INFO, "topic.export", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(), "{\"type\":\"docx\",\"rootUid\":\""+rootUid+ "\"}", Status.FAILED);

		boolean hasAccessToDeletedEntities = false;
		if(cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			hasAccessToDeletedEntities = true;
		}
		Topic rootTopic;
		if (StringUtils.isBlank(rootUid))
			rootTopic = topicMgr.getRoot();
		else
			rootTopic = topicMgr.getByExtuid(rootUid);
		if (rootTopic == null)
			return Response.serverError().build();
		String docxFile = JasperReportsUtil.exportTreeReportToDocx(aggregated, rootTopic, hasAccessToDeletedEntities);
		File file = new File(docxFile);
		Response.ResponseBuilder response = Response.ok(file);
		response.header("Content-Disposition", "attachment; filename=Report.docx");
		eventLogManager.updateStatusToSucceeded(logUid);
	 	return response.build();
	}
	
	/**
	 * Same flow as getPdfReport, but produces an HTML file sent as an attachment named
	 * Report.html.
	 */
	@GET
	@Path("/export/html")
	@Produces("text/html")
	public Response getHtmlReport(@QueryParam("aggregated") boolean aggregated, @QueryParam("rootUid") String rootUid,@Context HttpServletRequest requestContext) throws AccessDeniedException, EntityObjectNotFoundException, ReportBuildingException {
		cmAccessChecker.checkAccess("analysisReportsViewer");
		cmAccessChecker.checkAccess("export_topic_tree");
		String logUid  = eventLogManager.addEventLog(Level.INFO, "topic.export", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(), "{\"type\":\"html\",\"rootUid\":\""+rootUid+ "\"}", Status.FAILED);

		boolean hasAccessToDeletedEntities = false;
		if(cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			hasAccessToDeletedEntities = true;
		}
		Topic rootTopic;
		if (StringUtils.isBlank(rootUid))
			rootTopic = topicMgr.getRoot();
		else
			rootTopic = topicMgr.getByExtuid(rootUid);
		if (rootTopic == null)
			return Response.serverError().build();
		String htmlFile = JasperReportsUtil.exportTreeReportToHtml(aggregated, rootTopic, hasAccessToDeletedEntities);
		File file = new File(htmlFile);
		Response.ResponseBuilder response = Response.ok(file);
		response.header("Content-Disposition", "attachment; filename=Report.html");
		eventLogManager.updateStatusToSucceeded(logUid);
	 	return response.build();
	}
	
	/**
	 * Same flow as getPdfReport, but produces an XLSX spreadsheet named Report.xlsx.
	 */
	@GET
	@Path("/export/xlsx")
	@Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
	public Response getXlsxReport(@QueryParam("aggregated") boolean aggregated, @QueryParam("rootUid") String rootUid,@Context HttpServletRequest requestContext) throws AccessDeniedException, EntityObjectNotFoundException, ReportBuildingException {
		cmAccessChecker.checkAccess("analysisReportsViewer");
		cmAccessChecker.checkAccess("export_topic_tree");
		String logUid  = eventLogManager.addEventLog(Level.INFO, "topic.export", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(), "{\"type\":\"xlsx\",\"rootUid\":\""+rootUid+ "\"}", Status.FAILED);
		boolean hasAccessToDeletedEntities = false;
		if(cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities")) {
			hasAccessToDeletedEntities = true;
		}
		Topic rootTopic;
		if (StringUtils.isBlank(rootUid))
			rootTopic = topicMgr.getRoot();
		else
			rootTopic = topicMgr.getByExtuid(rootUid);
		if (rootTopic == null)
			return Response.serverError().build();
		String xlsxFile = JasperReportsUtil.exportTreeReportToXlsx(aggregated, rootTopic, hasAccessToDeletedEntities);
		File file = new File(xlsxFile);
		Response.ResponseBuilder response = Response.ok(file);
		response.header("Content-Disposition", "attachment; filename=Report.xlsx");
		eventLogManager.updateStatusToSucceeded(logUid);
	 	return response.build();
	}
	
	/**
	 * Catches every Exception from the sync and only logs it, so callers always go on to read
	 * topics.
	 */
	private void syncTopics() {
		try {
			syncTopicMgr.syncAllTopic();
		} catch (Exception e) {
			logger.error("Error in syncing topics", e);
		}
	}

}
