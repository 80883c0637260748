/*
 * REST resource for the relations of one entity instance, addressed by entity type key and
 * instance uid, with a relation uid as an extra path segment for single-relation calls. Each
 * endpoint first checks a named permission through cmAccessChecker, then validates input and calls
 * RelationMgr. Add, edit and delete write event logs through RelationEventLogUtil only after the
 * manager call returns without error. validateAccess limits add, edit, delete and single reads to
 * relations whose source or destination is the path's instance. The forward and backward listings
 * page in memory over the full list from the manager.
 */
package ir.galnemex.commons.cm.aspect.relation.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.attachment.Aspect_Attachmentable;
import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;
import ir.galnemex.commons.cm.aspect.relation.core.RelationEventLogUtil;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.aspect.relation.model.logic.RelationMgr;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.graph.model.logic.GraphDbException;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.util.SimpleJava;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/entity/{entityTypeKey:[^/]+}/items/{entityInstanceUid: [^/]+}/relation/items/")
public class EntityInstanceServices_RelationRelated extends AbstractJsonService {

    protected static final String PATH_PARAM_ENTITY_TYPE_KEY = "entityTypeKey";
    protected static final String PATH_PARAM_ENTITY_INSTANCE_UID = "entityInstanceUid";

    @Autowired
    private UidGenerator uidGenerator;

    @Autowired
    private RelationMgr relationMgr;

    @Autowired
    private Aspect_Attachmentable aspect_Attachmentable;

    @Autowired
    protected CmAccessCheckerInterface cmAccessChecker;

    @PathParam(PATH_PARAM_ENTITY_TYPE_KEY)
    protected String entityTypeKey;

    @PathParam(PATH_PARAM_ENTITY_INSTANCE_UID)
    protected String entityInstanceUid;

    /**
     * Bound only for methods whose path includes {uid}; for add and the listings it stays null.
     */
    @PathParam("uid")
    protected String uid;

    @POST
    public void add(Relation rawRelation) throws AccessDeniedException {
        cmAccessChecker.checkAccess("add_relation");
        validatePathParams();
        // A null body ends the request without error and without writing anything.
        if (rawRelation != null) {
            // The server always assigns the uid and the source, overwriting client values, so the
            // uid check in commonValidate and the source side of validateAccess always pass for an
            // add.
            rawRelation.setUid(uidGenerator.generateUid());
            rawRelation.setSourceEntityUid(entityInstanceUid);
            rawRelation.setSourceEntityType(entityTypeKey);
            validate_add(rawRelation);
            try {
                relationMgr.add(rawRelation);
                RelationEventLogUtil.createLogsForAddRelation(rawRelation);
            } catch (GraphDbException e) {
                throw new RuntimeException("An error occured in saving relation", e);
            }
        }
    }

    @POST
    @Path("{uid: [^/]+}")
    public void edit(Relation rawRelation) throws AccessDeniedException {
        cmAccessChecker.checkAccess("edit_relation");
        if (StringUtils.isBlank(uid)) {
            throw new BadRequestException("uid is null...");
        }
        // A body without a uid skips this comparison, but it then fails commonValidate with
        // relationUid, because relationMgr.edit gets the body as is.
        if (rawRelation != null && !StringUtils.isBlank(rawRelation.getUid()) && !uid.equals(rawRelation.getUid())) {
            throw new BadRequestException("path uid and relation uid are not the same ...");
        }
        Relation oldRelation;
        try {
            oldRelation = relationMgr.getByUid(uid);
        } catch (JsonProcessingException | EntityObjectNotFoundException e1) {
            // Here a relation that cannot be loaded becomes a 400 response; delete and getInfo let
            // the same exceptions propagate instead.
            throw new BadRequestException("Relation not exist in db", e1);
        }
        validatePathParams();
        // The stored relation must touch the path instance, and validate_edit then checks the new
        // version too, so both the old and new relation must have this instance as source or
        // destination.
        validateAccess(oldRelation);
        if (rawRelation != null) {
            validate_edit(rawRelation, entityInstanceUid);
            try {
                relationMgr.edit(rawRelation);
                // The log call gets both the stored and the new relation, so it can record what
                // changed.
                RelationEventLogUtil.createLogsForEditRelation(oldRelation, rawRelation);
            } catch (GraphDbException e) {
                throw new RuntimeException("An error occured in saving relation", e);
            }

        }
    }

    @DELETE
    @Path("{uid: [^/]+}")
    public void delete(@Context HttpServletRequest requestContext) throws JsonProcessingException, EntityObjectNotFoundException, AccessDeniedException {
        cmAccessChecker.checkAccess("delete_relation");
        validatePathParams();
        // The path params are validated before the uid here, which is the reverse of edit; either
        // failure gives a 400.
        if (StringUtils.isBlank(uid)) {
            throw new BadRequestException("uid is null...");
        }
        Relation relation = relationMgr.getByUid(uid);
        if (relation != null) {
            validate_delete(relation);
            // The relation is marked deleted through a flag rather than removed.
            relationMgr.changeIsDeletedToTrue(relation.getUid());
            RelationEventLogUtil.createLogsForDeleteRelation(relation);
        }
    }

    /**
     * Pages in memory: with 25 relations, startItemIndex 20 and pageSize 10, the loop runs i from
     * 20 to 29 and adds indices 20 to 24, so 5 items are returned with a total of 25. A
     * startItemIndex at or past the size gives an empty page.
     */
    @GET
    @Path("/forward/")
    public TabularCollectionDTO<Relation> getForwardList(@DefaultValue("0") @QueryParam("startItemIndex") int startItemIndex, @DefaultValue("10") @QueryParam("pageSize") int pageSize) throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException, InvalidSearchQueryDtoException {
        cmAccessChecker.checkAccess("read_relation");
        List<Relation> forwardRelations = relationMgr.getForwardRelationsFor(entityTypeKey, entityInstanceUid, false);
        List<Relation> matchedList = new ArrayList<>();
        if (startItemIndex < forwardRelations.size()) {
            for (int i = startItemIndex; i < (startItemIndex + pageSize); i++) {
                if (i < forwardRelations.size()) {
                    matchedList.add(forwardRelations.get(i));
                }
            }
        }
        // With pageSize -1 the loop adds nothing, and the whole list is returned instead.
        if (pageSize == -1) {
            matchedList = forwardRelations;
        }
        // Destination entity data is filled only for the returned items, not for the whole list.
        for (Relation rel : matchedList) {
            rel.fillDestEntityData(true);
        }
        return new SimpleTabularCollectionDTO<Relation>(matchedList, forwardRelations.size(), null);
    }

    @GET
    @Path("/backward/")
    public TabularCollectionDTO<Relation> getBackwardList(@DefaultValue("0") @QueryParam("startItemIndex") int startItemIndex, @DefaultValue("10") @QueryParam("pageSize") int pageSize) throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException, InvalidSearchQueryDtoException {
        cmAccessChecker.checkAccess("read_relation");
        List<Relation> backwardRelations = relationMgr.getBackwardRelationsFor(entityTypeKey, entityInstanceUid, false);
        List<Relation> matchedList = new ArrayList<>();
        if (startItemIndex < backwardRelations.size()) {
            for (int i = startItemIndex; i < (startItemIndex + pageSize); i++) {
                if (i < backwardRelations.size()) {
                    matchedList.add(backwardRelations.get(i));
                }
            }
        }
        if (pageSize == -1) {
            matchedList = backwardRelations;
        }
        for (Relation rel : matchedList) {
            // Mirrors getForwardList but fills the source side of each returned relation instead
            // of the destination side.
            rel.fillSourceEntityData(true);
        }
        return new SimpleTabularCollectionDTO<Relation>(matchedList, backwardRelations.size(), null);
    }

    @GET
    @Path("{uid: [^/]+}")
    public Relation getInfo() throws AccessDeniedException, EntityObjectNotFoundException, EntityTypeNotFoundException, JsonProcessingException {
        cmAccessChecker.checkAccess("read_relation");
        if (StringUtils.isBlank(uid)) {
            throw new BadRequestException("uid is null");
        }
        Relation relation = relationMgr.getByUid(uid);
        // Both entity sides and the attachments are filled before validateAccess runs, so this
        // work is done even when the access check then rejects the request.
        relation.fillSourceEntityData(true);
        relation.fillDestEntityData(true);
        doEnrichAttachment(relation);
        validateAccess(relation);
        return relation;
    }

    private void doEnrichAttachment(Relation relation) {
        for (AttachmentData attachmentData : SimpleJava.wrapNotNull(relation.getAttachments())) {
            // Each attachment is handed to the attachment aspect's enrichSingleAttachmentData so
            // the returned relation carries the enriched attachment data.
            aspect_Attachmentable.enrichSingleAttachmentData(attachmentData);
        }
    }

    private void validatePathParams() {
        if (StringUtils.isBlank(entityInstanceUid)) {
            throw new BadRequestException("entityInstanceUid is null...");
        }
        if (StringUtils.isBlank(entityTypeKey)) {
            throw new BadRequestException("entityTypeKey is null...");
        }
    }

    /**
     * Add, edit and delete run the same two checks: field validation first, then the path-instance
     * check.
     */
    private void validate_delete(Relation relation) {
        commonValidate(relation);
        validateAccess(relation);
    }

    private void validate_edit(Relation relation, String sourceUid) {
        commonValidate(relation);
        validateAccess(relation);

    }

    /**
     * Example: for path instance A and a relation from B to C, neither end equals A, so the
     * request gets a 400.
     */
    private void validateAccess(Relation relation) {
        if (!entityInstanceUid.equals(relation.getSourceEntityUid())
                && !entityInstanceUid.equals(relation.getDestEntityUid())) {
            throw ResponseException
                    .createWithStatus_BadRequest("Trying to access a relation which is not related to the entity");
        }
    }

    private void validate_add(Relation relation) {
        commonValidate(relation);
        validateAccess(relation);
    }

    /**
     * Each failing check overwrites invalidField, so the message names the last failure in check
     * order. For example, a blank uid together with a blank forwardRelationLabel reports
     * forwardRelationLabel.
     */
    private void commonValidate(Relation relation) {
        String invalidField = null;
        if (StringUtils.isBlank(relation.getUid())) {
            invalidField = "relationUid";
        }
        // Only the values 1 and 2 are accepted as a direction.
        if (relation.getRelationDirection() != 1 && relation.getRelationDirection() != 2) {
            invalidField = "relationDirection";
        }
        if (StringUtils.isBlank(relation.getDestEntityUid())) {
            invalidField = "destEntityUid";
        }
        if (StringUtils.isBlank(relation.getDestEntityType())) {
            invalidField = "destEntityType";
        }
        if (StringUtils.isBlank(relation.getForwardRelationLabel())) {
            invalidField = "forwardRelationLabel";
        }
        if (invalidField != null) {
            throw ResponseException.createWithStatus_BadRequest("A relation is not valid. Invalid field: " + invalidField + ", The relation: " + relation);
        }
    }


}
