/*
 * Manages the search-indexing state kept under the searchable aspect's property name inside each
 * entity document in MongoDB. One method claims a single document by moving it from one state to
 * another, and another writes a full search-data object back for one instance. The rest count
 * documents not yet indexed and move every document's state in one bulk update. All queries
 * address the nested "state" field through the aspect's property name, so they depend on that name
 * matching how search data was stored.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.ir_searchable.Aspect_IRSearchable;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.IRSearchData;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.IOException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO_IRSearchRelated {

	@Autowired
	private Aspect_IRSearchable aspect_IRSearchable;

	@Autowired
	private EntityInstanceDAO entityInstanceDAO;

	/**
	 * Claims one document whose state equals oldSearchState and sets newSearchState plus a
	 * startTime in epoch milliseconds in a single findAndModify; synchronized also serializes
	 * callers on this DAO instance. Returns null when nothing matches. The two-argument
	 * findAndModify returns the document as it was before the update, so the returned instance
	 * carries the old state.
	 */
	public synchronized EntityInstance getAndModifyOneEntityInstanceBySearchState(EntityType entityType,
			SearchState oldSearchState, SearchState newSearchState, boolean hasAccessToDeletedEntities) {

		DBCollection collection = entityInstanceDAO.getCollection(entityType);

		BasicDBObject searchQuery = new BasicDBObject()
				.append(aspect_IRSearchable.getPropertyName() + "." + "state", oldSearchState.getValue());
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject(aspect_IRSearchable.getPropertyName() + "." + "state", newSearchState.getValue())
						.append(aspect_IRSearchable.getPropertyName() + "." + "startTime", new Date().getTime()));
		DBObject item = collection.findAndModify(searchQuery, updateQuery);
		if (item == null)
			return null;
		ObjectNode data = entityInstanceDAO.getMongoDBManager().convertToObjectNode(item);
		// The type marker is removed because the entity type is passed directly to the
		// EntityInstance constructor.
		data.remove("__type");
		return new EntityInstance(entityType, data);
	}

	/**
	 * Updates the in-memory instance first, then $sets the whole search-data subdocument on the
	 * stored document matched by type key and uid; this plain update changes at most one matching
	 * document.
	 */
	public synchronized void setEntityInstanceSearchData(EntityInstance entityInstance, IRSearchData state) {
		entityInstance.set(aspect_IRSearchable.getPropertyName(), JacksonUtils.serializeObjectAsJsonNode(state));
		DBCollection collection = entityInstanceDAO.getCollection(entityInstance.getEntityType());
		String value = JacksonUtils.serializeObjectAsString(state);
		BasicDBObject updateQuery = new BasicDBObject("$set", new BasicDBObject(aspect_IRSearchable.getPropertyName(),
				MongoDBManager.getInstance().convertToDbObject(value)));
		BasicDBObject findQuery = new BasicDBObject().append("__type", entityInstance.getEntityTypeKey()).append("_uid",
				entityInstance.getUid());
		collection.update(findQuery, updateQuery);
	}

	public int getNotIndexedEntityInstancesCount(EntityType entityType)
			throws JsonProcessingException, IOException {
		DBObject dbObject = new BasicDBObject();
		dbObject.put(aspect_IRSearchable.getPropertyName() + "." + "state",
						new BasicDBObject("$ne", SearchState.INDEXED.getValue()));
		// $ne also matches documents with no state field at all, so instances never given search
		// data are counted as not indexed.
		int count = MongoDBManager.getInstance().getCollection(entityType.getCollectionName()).find(dbObject)
				.count();
		return count;
	}

	public void setAllEntityInstancesSearchState(EntityType entityType, SearchState newState) {
		changeAllEntityInstancesSearchState(entityType, null, newState);
	}

	public void changeAllEntityInstancesSearchState(EntityType entityType, SearchState oldState,
			SearchState newState) {
		DBCollection collection = entityInstanceDAO.getCollection(entityType);
		BasicDBObject updateQuery = new BasicDBObject();
		updateQuery.append("$set", new BasicDBObject().append(
				aspect_IRSearchable.getPropertyName() + "." + "state", newState.getValue()));
		BasicDBObject searchQuery = new BasicDBObject();
		// With no old state, every document that already has a state is moved to newState, while
		// documents without the field are left untouched; updateMulti applies the change to all
		// matches.
		if (oldState == null)
			searchQuery.append(aspect_IRSearchable.getPropertyName() + "." + "state",
					new BasicDBObject("$exists", true));
		else
			searchQuery.append(aspect_IRSearchable.getPropertyName() + "." + "state",
					oldState.getValue());
		collection.updateMulti(searchQuery, updateQuery);
	}
}
