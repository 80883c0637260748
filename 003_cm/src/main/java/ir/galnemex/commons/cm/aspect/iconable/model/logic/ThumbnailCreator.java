package ir.galnemex.commons.cm.aspect.iconable.model.logic;

import ir.galnemex.commons.cm.model.entity_type.EntityType;

/**
 * Supplies icons for entity instances.
 */
public interface ThumbnailCreator {
    /**
     * Called when an icon of an entityInstance is requested.
     * The registered creators are asked in turn; the first non-null
     * returned value is used as the icon for the given entityType and uid.
     * 
     * @param entityType
     *        The EntityType of the entityInstance.
     * @param uid
     *        uid of the EntityInstance for which an icon is needed.
     * @return hashcode of the icon, or null if this creator has no icon
     *         for this entityInstance.
     */
    public String getIconOf(EntityType entityType, String uid);

}
