/*
 * Renames a field in the stored documents of one entity type's collection. It sends a MongoDB
 * $rename update with an empty query through updateMulti, so the update is aimed at every document
 * in that collection.
 */
package ir.galnemex.commons.cm.util.data;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

public class EntityTypeDataCorrectionUtils {

	public static void renameProperty(EntityType entityType, String oldPropertyName, String newPropertyName) {
		DBCollection collection = EntityInstanceDAO.getInstance().getCollection(entityType);
		BasicDBObject query = new BasicDBObject();
		BasicDBObject ops = new BasicDBObject("$rename", new BasicDBObject(oldPropertyName, newPropertyName));
		collection.updateMulti(query, ops);
	}

}
