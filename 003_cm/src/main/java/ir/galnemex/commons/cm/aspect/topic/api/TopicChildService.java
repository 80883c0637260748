/*
 * Returns the direct children of a topic, given by its external uid, keeping only those the topic
 * authorizer allows. getChildren checks tree-read permission and works out whether deleted topics
 * may be shown. It then fetches the children from TopicMgr and passes them to
 * getAccessibleChildren, which turns each permitted child into a tree-node DTO.
 */
package ir.galnemex.commons.cm.aspect.topic.api;

import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.topic.api.dto.ChildListDTO;
import ir.galnemex.commons.cm.aspect.topic.api.dto.TopicTreeDTO;
import ir.galnemex.commons.cm.aspect.topic.core.TopicAuthorizer;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;

@Path("topic_child")
public class TopicChildService extends AbstractJsonService {

    /*
     * Constants
     */

    protected static final String PARAM_UID = "uid";

    /**
     * The ".+" pattern lets the uid contain slashes.
     */
    protected static final String PATH_PARAM_PART_UID = "{" + PARAM_UID + ": .+}";

    private static final String READ_TREE = "read_tree";

    /*
     * Dependencies
     */

    @Autowired
    private CmAccessCheckerInterface cmAccessChecker;
    @Autowired
    private TopicAuthorizer topicAuthorizer;
    @Autowired
    private TopicMgr topicMgr;

    /*
     * Methods
     */

    @GET
    @Path(PATH_PARAM_PART_UID)
    public ChildListDTO getChildren(@PathParam(PARAM_UID) final String uid, @QueryParam("showDeleted") boolean showDeleted, @Context HttpServletRequest requestContext) throws AccessDeniedException {

        cmAccessChecker.checkAccess(READ_TREE);
        boolean hasAccessToDeletedTopics = false;
        // Deleted topics are shown only when requested and permitted; otherwise the request still
        // succeeds with just the non-deleted children.
        if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedTopics")) {
            hasAccessToDeletedTopics = true;
        }

        final Collection<Topic> Children = topicMgr.getChildrenByExtuid(uid, hasAccessToDeletedTopics);

        return getAccessibleChildren(Children);
    }

    /**
     * Children that fail the authorizer are dropped without notice, so the list can be shorter
     * than the real child count.
     */
    private ChildListDTO getAccessibleChildren(Collection<Topic> children) {
        ChildListDTO result = new ChildListDTO();
        for (Topic child : children)
            if (topicAuthorizer.isAccessible(child)) {
                TopicTreeDTO temp = new TopicTreeDTO();
                temp._uid = child.getExtuid();
                temp.name = child.getName();
                temp.isDeleted = child.isDeleted();
                temp.displayString = child.getAncestorsDisplayStrings();
                temp.secretLevel = child.getSecretLevel();
                // Counts only the child's visible created children, so hidden ones do not raise
                // noOfChild.
                temp.noOfChild = child.getVisibleCreatedChildren().size();
                // indexInParent is 1-based among the parent's created children: the first child
                // gets 1, and a child missing from that list gets 0 because indexOf returns -1.
                // Topics without a parent keep whatever default the DTO has.
                if(child.getParent() != null)
                	temp.indexInParent = child.getParent().getCreatedChildren().indexOf(child) + 1;
                result.children.add(temp);
            }
        return result;
    }
}
