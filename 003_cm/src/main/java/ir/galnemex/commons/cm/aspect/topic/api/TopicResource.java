/*
 * Serves the topic tree over REST: reads return DTO trees filtered by the caller's secret level
 * and by topicAuthorizer, while add, edit and delete change topics through the TopicMgr singleton.
 * Each write first checks a permission name through cmAccessChecker, then records an event log
 * entry with status FAILED, runs visibility and secret-level checks, applies the change, and only
 * then marks the entry succeeded. Any throw or early return after logging leaves the entry FAILED.
 * Reading a subtree, adding and deleting call syncTopics, which logs sync errors and carries on.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicTreeDTO;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicUidAndIndexInParent;
import ir.galnemex.commons.cm.aspect.topic.core.TopicAuthorizer;
import ir.galnemex.commons.cm.aspect.topic.model.DuplicateTopicException;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.SyncTopicMgr;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.logic.EventLogManager;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Path("topic_tree")
public class TopicResource extends AbstractJsonService {
	protected static final String PARAM_UID = "uid";
	/**
	 * The ".+" pattern lets the uid segment contain slashes, so a uid such as "a/b" still binds to
	 * one path parameter.
	 */
	protected static final String PATH_PARAM_PART_UID = "{uid: .+}";

	protected static final Logger logger = Logger.getLogger(TopicResource.class);
	@Autowired
	private CmContextInterface<?> cmContext;
	@Autowired
	protected SyncTopicMgr syncTopicMgr;
	@Autowired
	private CmAccessCheckerInterface cmAccessChecker;
	@Autowired
	private TopicAuthorizer topicAuthorizer;
    @Autowired
    private EventLogManager eventLogManager;

	@GET
	@Path(PATH_PARAM_PART_UID)
	public TopicTreeDTO getTreeList(@PathParam(value = PARAM_UID) String uid, @Context HttpServletRequest requestContext) throws AccessDeniedException {
		checkReadListAccess(uid);

		// A failed sync is only logged, so the tree is then built from whatever TopicMgr already
		// holds.
		syncTopics();

		return returnResponse(uid, TopicMgr.getInstance().getRoot());
	}

	@GET
	public TopicTreeDTO getRootList(@Context HttpServletRequest requestContext) throws AccessDeniedException {
		checkReadRootItemAccess();
		// A null uid makes returnResponse build just the root and one level of children.
		return returnResponse(null, TopicMgr.getInstance().getRoot());
	}

	@POST
	@Path(PATH_PARAM_PART_UID)
	public void edit(@PathParam(value = PARAM_UID) String uid//
			, @QueryParam(value = "name") String name//
			, @QueryParam(value = "parentTopic") String parentTopicUid//
			, @DefaultValue("-1") @QueryParam("indexInParent") int indexInParent //
			, @DefaultValue("1") @QueryParam("secretLevel") int secretLevel //
            , @Context HttpServletRequest requestContext //
	) throws Exception {
		checkEditAccess(uid, parentTopicUid, indexInParent);
        // The permission check runs before this, so a caller without update_tree gets no log entry
        // at all.
        String logUid = eventLogManager.addEventLog(Level.INFO, "topic.update", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(),
                JsonNodeFactory.instance.objectNode().put("name", name).put("topicUid", uid).toString()
            , Status.FAILED);
		// An unknown uid, or a topic outside the caller's visible subtree, ends in the else branch
		// with AccessDeniedException.
		if (TopicMgr.getInstance().getByExtuid(uid) != null && topicAuthorizer.isVisibleByBeingInSubtree(TopicMgr.getInstance().getByExtuid(uid))) {
			// The root topic has no parent and can never be edited.
			if (TopicMgr.getInstance().getByExtuid(uid).getParent() == null) {
				throw new AccessDeniedException();
			}
			/* This check is used for preventing a user from editing a topic with secretLevel higher than his
			    For example - low level user tries to edit a high level topic. We should deny such actions
			 */
			if (cmContext.getCurrentUserSecretLevel() < TopicMgr.getInstance().getByExtuid(uid).getSecretLevel()) {
				throw ResponseException.createWithStatus_Forbidden("Access Denied.");
			}
			/*
			 user has full access to the topic. Now, he tries to change the secretLevel of a topic
			 */
			if (cmContext.getCurrentUserSecretLevel() < secretLevel) {
				throw ResponseException.createWithStatus_Forbidden("Access Denied.");
			}
			// Parent checks run only for an actual move: a blank parentTopicUid, or one equal to
			// the current parent's uid, skips them.
			if (StringUtils.isNotBlank(parentTopicUid) && !parentTopicUid.equals(TopicMgr.getInstance().getByExtuid(uid).getParent().getExtuid())) {
				Topic newParent = TopicMgr.getInstance().getByExtuid(parentTopicUid);
				if (newParent == null || !topicAuthorizer.isVisibleByBeingInSubtree(newParent)) {
					throw new AccessDeniedException();
				}
				if (cmContext.getCurrentUserSecretLevel() < newParent.getSecretLevel()) {
					throw ResponseException.createWithStatus_Forbidden("Access Denied.");
				}
			}
			// Query defaults, indexInParent -1 and secretLevel 1, reach update unchanged when the
			// client omits them.
			TopicMgr.getInstance().update(uid, name, parentTopicUid, indexInParent, secretLevel);
            eventLogManager.updateStatusToSucceeded(logUid);
		} else {
			throw new AccessDeniedException();
		}
	}

	@POST
	public TopicUidAndIndexInParent add(@QueryParam(value = "name") String name//
			, @QueryParam(value = "parentId") String parentIdString//
			, @DefaultValue("1") @QueryParam("secretLevel") int secretLevel //
			, @Context HttpServletRequest requestContext//
	) throws AccessDeniedException, DuplicateTopicException {
			checkAddAccess(name, parentIdString);
            String logUid = eventLogManager.addEventLog(Level.INFO, "topic.create", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(),
                    JsonNodeFactory.instance.objectNode().put("name", name).put("parentId", parentIdString).toString()
                , Status.FAILED);

		// A missing or unknown parentId gives a null parent and so AccessDeniedException.
		Topic parentTopic = TopicMgr.getInstance().getByExtuid(parentIdString);

		if (parentTopic != null && topicAuthorizer.isVisibleByBeingInSubtree(parentTopic)) {
			if (StringUtils.isBlank(name)) {
				// A blank name returns null with no error, and the log entry stays FAILED.
				return null;
			}
			/*
			here we should check against the current logged in user's secretLevel
			if the current user tries to make a topic with higher secretLevel than his,
			we should deny that action
			 */
			if (cmContext.getCurrentUserSecretLevel() < secretLevel) {
				throw ResponseException.createWithStatus_Forbidden("Access Denied.");
			}

			Topic res = TopicMgr.getInstance().add(parentIdString, name, secretLevel);
			syncTopics();
            // The reply DTO is built from the topic that TopicMgr.add returned.
            TopicUidAndIndexInParent out = new TopicUidAndIndexInParent(res);
            eventLogManager.updateStatusToSucceeded(logUid);
			return out;
		} else {
			throw new AccessDeniedException();
		}

	}

	@DELETE
	@Path(PATH_PARAM_PART_UID)
	public void delete(@PathParam(value = PARAM_UID) String uid, @Context HttpServletRequest requestContext) throws AccessDeniedException ,
			EntityObjectNotFoundException {
		checkDeleteAccess(uid);
        String logUid = eventLogManager.addEventLog(Level.INFO, "topic.delete", cmContext.getCurrentUserUsername(), requestContext.getRemoteAddr().toString(),
                JsonNodeFactory.instance.objectNode().put("topicUid", uid).toString()
            , Status.FAILED);
		Topic topic = TopicMgr.getInstance().getByExtuid(uid);
		// Unknown topics, topics outside the visible subtree and the root itself are all refused
		// here.
		if (topic != null && topicAuthorizer.isVisibleByBeingInSubtree(topic) && topic.getParent() != null) {
			/*
			 here we should check if the user tries to delete a topic which has higher
			 secretLevel than his. So we should check this condition
			 */
			if (cmContext.getCurrentUserSecretLevel() < TopicMgr.getInstance().getByExtuid(uid).getSecretLevel()) {
				throw ResponseException.createWithStatus_Forbidden("Access Denied.");
			}
			TopicMgr.getInstance().delete(uid);
			syncTopics();
            eventLogManager.updateStatusToSucceeded(logUid);
		} else {
			throw new AccessDeniedException();
		}
	}

	/**
	 * Builds the root plus one level: only direct children the caller may see are added, and their
	 * own children lists stay empty.
	 */
	private TopicTreeDTO getRootNode(Topic root) {
		TopicTreeDTO result = new TopicTreeDTO();
		result = convertToDTO(root);
		for (Topic child : root.getVisibleCreatedChildren()) {

			if (cmContext.getCurrentUserSecretLevel() >= child.getSecretLevel())
				if (topicAuthorizer.isAccessible(child)) {
					result.children.add(convertToDTO(child));
				}
		}
		return result;
	}

	private TopicTreeDTO convertToDTO(Topic topic) {
		TopicTreeDTO node = new TopicTreeDTO();
		node._uid = topic.getExtuid();
		node.name = topic.getName();
		node.displayString = topic.getAncestorsDisplayStrings();
		// noOfChild counts every visible created child with no secret-level or accessibility
		// filter, so it can exceed the children a later request would show.
		node.noOfChild = topic.getVisibleCreatedChildren().size();
		node.secretLevel = topic.getSecretLevel();
		return node;
	}

	private TopicTreeDTO getResponseTree(Set<String> visitedIdSet, Topic root) {
		TopicTreeDTO result = new TopicTreeDTO();
		result = convertToDTO(root);

		BfsById(result, visitedIdSet, root);
		return result;
	}

	/**
	 * Recurses depth-first: every child passing both filters is added under parent, but only
	 * children whose uid is in visitedIdSet are expanded. For a target C under A under root, the
	 * set is {C, A, root}, so root's, A's and C's children are listed and all other branches stay
	 * collapsed.
	 */
	private void BfsById(TopicTreeDTO parent, Set<String> visitedIdSet, Topic topic) {
		for (Topic child : topic.getVisibleCreatedChildren()) {
			if (cmContext.getCurrentUserSecretLevel() >= child.getSecretLevel())
				if (topicAuthorizer.isAccessible(child)) {
					TopicTreeDTO childObject = convertToDTO(child);
					parent.children.add(childObject);
					if (visitedIdSet.contains(child.getExtuid())) {
						BfsById(childObject, visitedIdSet, child);
					}
				}
		}
	}

	/**
	 * An unknown uid gives an empty set, so BfsById expands nothing and only root's direct
	 * children are listed.
	 */
	private Set<String> getVisitedIds(String uid) {
		Set<String> result = new HashSet<String>();
		Topic topic = TopicMgr.getInstance().getByExtuid(uid);
		if (topic == null) {
			return result;
		}
		result.addAll(visitedIds(topic));
		return result;
	}

	// collects the uids of the topic and all its ancestors up to the root
	private Set<String> visitedIds(Topic topic) {
		Set<String> result = new HashSet<String>();
		result.add(topic.getExtuid());
		while (topic.getParent() != null) {
			topic = topic.getParent();
			result.add(topic.getExtuid());
		}
		return result;
	}

	/**
	 * With a uid, the response expands the whole path from root to that topic instead of one
	 * level.
	 */
	private TopicTreeDTO returnResponse(String uid, Topic root) {
		TopicTreeDTO response;
		if (uid == null) {
			response = getRootNode(root);
		} else {
			Set<String> visitedIdSet = getVisitedIds(uid);
			response = getResponseTree(visitedIdSet, root);
		}
		return response;
	}

	/**
	 * Each check method requires one permission name: read_tree for reads, delete_tree,
	 * update_tree and create_tree for writes.
	 */
	public void checkReadListAccess(String uid) throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tree");
	}

	public void checkReadRootItemAccess() throws AccessDeniedException {
		cmAccessChecker.checkAccess("read_tree");
	}

	public void checkDeleteAccess(String uid) throws AccessDeniedException {
		cmAccessChecker.checkAccess("delete_tree");
	}

	public void checkEditAccess(String uid, String parentTopicUid, int indexInParent) throws AccessDeniedException {
		cmAccessChecker.checkAccess("update_tree");
	}

	public void checkAddAccess(String name, String parentTopicUid) throws AccessDeniedException {
		cmAccessChecker.checkAccess("create_tree");
	}

	/**
	 * Exceptions from the sync are caught and logged, so a sync failure never fails the request
	 * that triggered it.
	 */
	private void syncTopics() {
		try {
			syncTopicMgr.syncAllTopic();
		} catch (Exception e) {
			logger.error("Error in syncing topics", e);
		}
	}

}
