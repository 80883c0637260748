/*
 * Runs MongoDB shell-style query strings through MongoDBManager.executeQuery. One is a fixed
 * report over the event log; the other is a caller-supplied query prefixed with an entity type's
 * collection.
 */
package ir.galnemex.commons.cm.model.entity_instance.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceReportMgr;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceReportDAO {
	private final static transient Logger logger = Logger.getLogger(EntityInstanceReportMgr.class);

	@Autowired
	public MongoDBManager mongoDBManager;

	public JsonNode getSearchQueryReport() throws JsonProcessingException, IOException {
		// Matches search events and turns the numeric date into a Date by adding it to epoch zero.
		// It then groups by day of year with a count and an average date, and sorts the groups by
		// that average.
		String query = "db.getCollection('eventLog_col').aggregate(["
				+ "{$match: { type: 'entity.search.instances'}}," + "{$project: {type: 1," + "_id: 0," + "type: 1,"
				+ "date: 1," + "dd: {" + "$add: [new Date(0),'$date']" + "}" + "}},"
				+ "{$group: {_id: {$dayOfYear: '$dd'},count: {$sum: 1},date: {$avg: '$date'}}},"
				+ "{ $sort: { date: 1} }" + "])";
		return MongoDBManager.getInstance().executeQuery(query);
	}
	
	public String executeRawQuery(EntityType entityType, String query) {
		// For a query of find({}), the executed string is db.<collection name>.find({}). An
		// IOException is logged and gives null, as does a null result.
		query = "db." + entityType.getCollectionName() + "." + query;
		JsonNode result;
		try {
			result = MongoDBManager.getInstance().executeQuery(query);
		} catch (IOException e) {
			logger.warn("An error occured while executing the query", e);
			return null;
		}
		
		if(result == null) {
			return null;
		} else {
			return result.toString();
		}
	}
}
