package ir.galnemex.commons.cm.aspect.taggable.model.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.taggable.Aspect_Tag;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO_TagRelated {
	@Autowired
	private EntityInstanceDAO entityInstanceDAO;

	@Autowired
	private Aspect_Tag aspect_Tag;

	/**
	 * Pulls the tag uid out of the tag property of every instance. Only entity types with the
	 * "taggable" aspect are visited; the others are skipped.
	 */
	public void deleteTagFromAllEntities(String tagUid) {
		for (EntityType entityType : EntityTypeDAO.getInstance().findAll()) {
			if (entityType.hasAspect("taggable")) {
				DBObject query = new BasicDBObject(aspect_Tag.getPropertyName() + "._uid", tagUid);
				BasicDBObject updateQuery = new BasicDBObject();
				updateQuery.append("$pull", new BasicDBObject(aspect_Tag.getPropertyName(), new BasicDBObject("_uid", tagUid)));
				DBCollection collection = entityInstanceDAO.getCollection(entityType);
				// The query matches only documents that hold the tag. $pull removes every
				// occurrence from the array, so one call cleans all matching instances of this
				// type.
				collection.updateMulti(query, updateQuery);
			}

		}
	}
}
