/*
 * Serves the raw bytes of an entity instance's icon over HTTP GET at
 * /entity/{entityTypeKey}/items/{uid}/icon. getIcon first rejects entity types whose service is
 * disabled, then checks read access, then decides whether deleted instances may be seen. Only
 * after that does it ask EntityInstanceMgr_IconRelated for the icon hash. The hash is resolved to
 * a stored file through the CM context, and that file's content is sent inline under its file
 * name. The path parameters are injected into fields, so every helper reads the same entityTypeKey
 * and uid.
 */
package ir.galnemex.commons.cm.aspect.iconable.api;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.service.AbstractJsonService;
import ir.galnemex.commons.cm.aspect.iconable.model.logic.EntityInstanceMgr_IconRelated;
import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.io.ByteArrayInputStream;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each path pattern excludes '/', so the type key and the uid each match a single path segment.
 */
@Path("/entity/{entityTypeKey:[^/]+}/items/{uid:[^/]+}/icon")
public class EntityInstanceServices_IconRelated extends AbstractJsonService {

    private static final String PATH_PARAM_UID = "uid";
    private static final String PATH_PARAM_ENTITY_TYPE_KEY = "entityTypeKey";

    @Autowired
    private CmAccessCheckerInterface cmAccessChecker;

    @Autowired
    protected CmContextInterface cmContext;

    @Autowired
    private EntityInstanceMgr_IconRelated entityInstanceMgr_IconRelated;

    @Autowired
    private EntityTypeMgr entityTypeMgr;

    @PathParam(PATH_PARAM_ENTITY_TYPE_KEY)
    private String entityTypeKey;

    @PathParam(PATH_PARAM_UID)
    private String uid;

    /**
     * Runs before the access check. An entity type whose service is disabled gives 404.
     */
    private void checkServiceDisabled() throws EntityTypeNotFoundException {
        if (getEntityType().getProcessedEntitySchema().isServiceDisabled())
            throw ResponseException.createWithStatus_NotFound("Service is disabled");
    }

    private EntityType getEntityType() throws EntityTypeNotFoundException {
        EntityType entityType = entityTypeMgr.getExistingByKey(entityTypeKey);
        return entityType;
    }

    /**
     * Deleted entities become visible only when the caller asked for them and also holds the
     * hasAccessToDeletedEntities feature; getIcon always passes true, so only the permission
     * decides.
     */
    private boolean shouldAccessToDeletedEntities(boolean showDeleted) {
        boolean shouldAccessToDeletedEntities = false;
        if (showDeleted && cmAccessChecker.hasAccessToAny("hasAccessToDeletedEntities"))
            shouldAccessToDeletedEntities = true;
        return shouldAccessToDeletedEntities;
    }

    /**
     * Returns icon of the entityInstance.
     * 
     * @param useCustomIcon
     *        If true, the registered thumbnail creators are asked for an icon
     *        when the entityInstance has no icon of its own.
     * @throws javax.ws.rs.BadRequestException
     *         If the uid is blank.
     */
    @GET
    @Produces({ "image/png", "image/jpg", MediaType.APPLICATION_JSON })
    public Response getIcon(@DefaultValue("false") @QueryParam("useEntityTypeIconAsABackup") boolean useEntityTypeIconAsABackup,
            @QueryParam("useCustomIcon") boolean useCustomIcon)
                    throws AccessDeniedException, EntityObjectNotFoundException,
                    EntityTypeNotFoundException {
        checkServiceDisabled();
        // The read check uses the feature string built by checkEntityTypeAccess, for example
        // "read_product,allEntitiesManager" for the key "product".
        checkEntityTypeAccess("read_");
        boolean hasAccessToDeletedEntities = shouldAccessToDeletedEntities(true);
        // The uid is checked only after the access checks, so a caller without access gets an
        // access error even when the uid is blank.
        if (StringUtils.isBlank(uid))
            throw new BadRequestException("uid is null");
        // useCustomIcon becomes the manager's useThumbnailCreator flag; when the query parameter
        // is absent it binds as false, the JAX-RS default for a primitive boolean.
        String icon_Hash = entityInstanceMgr_IconRelated.getIcon(uid, entityTypeKey,
                hasAccessToDeletedEntities, useEntityTypeIconAsABackup, useCustomIcon);

        // A blank hash, such as an entity type icon that was never set, and a hash with no stored
        // file both map to the same 404.
        if (StringUtils.isBlank(icon_Hash)) {
            throw ResponseException.createWithStatus_NotFound("No icon found");
        }
        CmFileInterface icon_File = cmContext.getFileByHashCodeString(icon_Hash);
        if (icon_File == null) {
            throw ResponseException.createWithStatus_NotFound("No icon found");
        }
        // The content is sent from a byte array already held in memory, and the inline
        // Content-Disposition lets a browser display the image instead of downloading it.
        Response.ResponseBuilder response = Response.ok(new ByteArrayInputStream(icon_File.getContent()));
        response.header("Content-Disposition", "inline;filename=\"" + icon_File.getName() + "\"");
        return response.build();
    }

    /**
     * Builds accessType, then entityTypeKey, then ",allEntitiesManager", and passes the string to
     * cmAccessChecker.checkAccess, which can throw AccessDeniedException.
     */
    protected void checkEntityTypeAccess(String accessType) throws AccessDeniedException {
        StringBuilder feautreName = new StringBuilder();
        feautreName.append(accessType);
        feautreName.append(entityTypeKey);
        feautreName.append(",");
        feautreName.append("allEntitiesManager");
        cmAccessChecker.checkAccess(feautreName.toString());

    }

}
