/*
 * Decides which stored-file hash serves as an entity instance's icon. getIcon first makes sure the
 * entity type exists. A type without the iconable aspect never has its instance loaded, while an
 * iconable type has its instance's "@iconable" value read. When neither path finds an icon, the
 * same fallback runs: registered ThumbnailCreator beans if allowed, then the entity type's own
 * icon if allowed, otherwise a 400. The ThumbnailCreator beans are fetched once from the Spring
 * context and kept in a static field shared by all callers.
 */
package ir.galnemex.commons.cm.aspect.iconable.model.logic;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.aspect.iconable.Aspect_Iconable;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.Collection;

import org.apache.log4j.Logger;

public class EntityInstanceMgr_IconRelated {

    private static final transient Logger logger = Logger
            .getLogger(EntityInstanceMgr_IconRelated.class);

    /**
     * Returns icon of the entityInstance.
     *
     * @param useThumbnailCreator
     *        If true, the registered ThumbnailCreators are asked for an icon
     *        when the entityInstance has no icon of its own.
     */
    public String getIcon(String uid, String entityTypeKey,
            boolean hasAccessToDeletedEntities, boolean useEntityTypeIconAsABackup,
            boolean useThumbnailCreator)
                    throws EntityObjectNotFoundException, EntityTypeNotFoundException,
                    AccessDeniedException {
        // An unknown type key gives 404 here, before any instance lookup.
        EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
        if (entityType == null)
            throw ResponseException.createWithStatus_NotFound(
                    "EntityType with key = " + entityTypeKey + " not found");

        boolean isIconable = entityType.hasAspect(Aspect_Iconable.NAME);
        // Example: for a type without the aspect, with useThumbnailCreator false and
        // useEntityTypeIconAsABackup true, the type's icon hash is returned, and that hash may
        // itself be blank.
        if (!isIconable) { //If the entityType is not iconable
            if (useThumbnailCreator) {
                String hashCode = getCustomIcon(entityType, uid);
                if (hashCode != null)
                    return hashCode;
            }
            if (useEntityTypeIconAsABackup)
                return getEntityTypeIcon(entityType);

            throw ResponseException.createWithStatus_BadRequest(
                    "EntityType with key = " + entityTypeKey + " not support iconable");
            }

        EntityInstance entityInstance = EntityInstanceMgrProvider.getMgr(entityTypeKey)
                .getByUid(uid, hasAccessToDeletedEntities);

        // Reads the value stored under "@" + NAME, that is "@iconable"; a missing property comes
        // back as Java null and takes the fallback path.
        JsonNode iconObjNode = entityInstance.get("@" + Aspect_Iconable.NAME);
        if (iconObjNode == null) {
            if (useThumbnailCreator) {
                String hashCode = getCustomIcon(entityType, uid);
                if (hashCode != null)
                    return hashCode;
            }
            if (useEntityTypeIconAsABackup)
                return getEntityTypeIcon(entityType);
            throw ResponseException.createWithStatus_BadRequest("EntityInstance with uid = "
                    + entityInstance.getUid() + " is iconable but not initialized");
        }
        else {
            // A present value is returned as text without checking that a file exists; the REST
            // layer turns an unknown hash into 404.
            String icon_hash = iconObjNode.asText();
            return icon_hash;
        }
    }

    private String getEntityTypeIcon(EntityType entityType) {
        String icon_hash = entityType.getIcon();
        return icon_hash;
    }

    /**
     * Filled lazily by getCustomIconAssigners and kept for the life of the class, so beans
     * registered after the first lookup are not seen.
     */
    private static Collection<ThumbnailCreator> customThumbnailCreators = null;

    private static Collection<ThumbnailCreator> getCustomIconAssigners() {
        if (customThumbnailCreators == null)
            customThumbnailCreators = ApplicationContextProvider
                    .getInitializedApplicationContext()
                    .getBeansOfType(ThumbnailCreator.class).values();
        return customThumbnailCreators;
    }

    /**
     * Asks each creator in the collection's iteration order and returns the first non-null hash;
     * with no creators, or when all return null, it returns null and getIcon moves on to the type
     * icon.
     */
    private String getCustomIcon(EntityType entityType, String uid) {
        for (ThumbnailCreator creator : getCustomIconAssigners()) {
            String iconUid = creator.getIconOf(entityType, uid);
            if (iconUid != null) {
                logger.debug("Icon of entityInstance( " + entityType + ", uid: " + uid
                        + "get from " + creator + ", icon hashcode is: " + iconUid);
                return iconUid;
            }
            logger.debug("Failed to get icon of entityInstance( " + entityType + ", uid: " + uid
                    + "get from " + creator + ", icon hash code is null.");
        }
        return null;
    }

}
