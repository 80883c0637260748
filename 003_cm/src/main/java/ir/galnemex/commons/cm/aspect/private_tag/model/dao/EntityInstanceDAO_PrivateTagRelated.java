/*
 * Removes private tag references from stored entity instances after tags or whole containers are
 * deleted from the tag store. Each method walks every entity type, skips those without the
 * private_tag aspect, and runs one multi-document update on that type's collection, pulling array
 * entries out of the aspect's property. The property name comes from the aspect bean and the
 * collection from the entity instance DAO, so both must be injected before either method is
 * called.
 */
package ir.galnemex.commons.cm.aspect.private_tag.model.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.private_tag.Aspect_PrivateTag;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO_PrivateTagRelated {

    @Autowired
    private EntityInstanceDAO entityInstanceDAO;
    @Autowired
    private Aspect_PrivateTag aspect_PrivateTag;

    /**
     * Pulls every aspect element with this tagData._uid. It filters only on the tag uid, so the
     * container is not checked.
     */
    public void deletePrivateTagFromAllEntities(String privateTag_uid) {
	for (EntityType entityType : EntityTypeDAO.getInstance().findAll()) {
	    if (entityType.hasAspect("private_tag")) {
		DBCollection collection = entityInstanceDAO.getCollection(entityType);
		// The $elemMatch query limits the update to instances holding at least one matching entry;
		// $pull then removes every matching entry from each such instance, not only the first.
		DBObject query = new BasicDBObject(aspect_PrivateTag.getPropertyName(), new BasicDBObject(
		        "$elemMatch", new BasicDBObject("tagData._uid", privateTag_uid)));
		BasicDBObject tag_uidCriteria = new BasicDBObject("tagData._uid", privateTag_uid);
		BasicDBObject updateQuery = new BasicDBObject("$pull",
		        new BasicDBObject(aspect_PrivateTag.getPropertyName(), tag_uidCriteria));
		collection.updateMulti(query, updateQuery);
	    }
	}
    }

    /**
     * Removes every entry whose containerUid equals the given uid, whatever tag it points to,
     * across all entity types with the aspect; PrivateTagDAO.deleteAll calls it after removing the
     * container document.
     */
    public void deleteAllPrivateTagFromAllEntities(String container_uid) {
	for (EntityType entityType : EntityTypeDAO.getInstance().findAll()) {
	    if (entityType.hasAspect("private_tag")) {
		DBCollection collection = entityInstanceDAO.getCollection(entityType);
		DBObject query = new BasicDBObject(aspect_PrivateTag.getPropertyName(), new BasicDBObject(
		        "$elemMatch", new BasicDBObject("containerUid", container_uid)));
		BasicDBObject container_uidCriteria = new BasicDBObject("containerUid", container_uid);
		BasicDBObject updateQuery = new BasicDBObject("$pull",
		        new BasicDBObject(aspect_PrivateTag.getPropertyName(), container_uidCriteria));
		collection.updateMulti(query, updateQuery);
	    }
	}
    }

}
