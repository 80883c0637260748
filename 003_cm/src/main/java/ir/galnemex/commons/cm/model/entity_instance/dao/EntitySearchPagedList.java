/*
 * Cursor-backed paged list used for entity searches; it changes only how each MongoDB result
 * becomes JSON.
 */
package ir.galnemex.commons.cm.model.entity_instance.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.persistence.mongo.MongoDBCursorPagedList;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

public class EntitySearchPagedList extends MongoDBCursorPagedList {
	private static final long serialVersionUID = 1L;

	public EntitySearchPagedList(DBCollection collection, BasicDBObject query, BasicDBObject orderEntries) {
		super(collection, query, orderEntries);
	}

	/**
	 * Strips the __type discriminator so search results match the other DAO reads; the conversion
	 * uses the manager singleton rather than an injected instance.
	 */
	protected ObjectNode convertToObjectNode(DBObject res) {
		ObjectNode node = MongoDBManager.getInstance().convertToObjectNode(res);
		node.remove(EntityInstanceDAO.TYPE_DISCRIMINATOR_KEY);
		return node;
	}
}
