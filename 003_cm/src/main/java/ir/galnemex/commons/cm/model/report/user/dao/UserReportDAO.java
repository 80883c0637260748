/*
 * Reports per-user counts of dynamic entity create, update and delete events from the eventLog_col
 * collection.
 */
package ir.galnemex.commons.cm.model.report.user.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class UserReportDAO {

	@Autowired
	public MongoDBManager mongoDBManager;

	public JsonNode getMostActiveUsersBasedOnEntityChanges(int n) throws JsonProcessingException, IOException {
		// The pipeline keeps the three event types, groups by username with a count per user, then
		// keeps n groups; n is spliced into the shell query text, so n=5 gives $limit :5.
		String QUERY = "db.getCollection('eventLog_col').aggregate([{ $match : {$or: [ {'type' : 'dynamicEntity.delete'}, {'type' : 'dynamicEntity.update'}, {'type' : 'dynamicEntity.create'} ]}},{ $group: { _id:'$username', count: { $sum: 1 } } },{ $limit :"
				+ n + " }] ).toArray()";
		return MongoDBManager.getInstance().executeQuery(QUERY);
	}

}
