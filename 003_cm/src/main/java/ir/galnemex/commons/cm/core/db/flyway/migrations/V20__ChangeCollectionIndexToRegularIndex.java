/*
 * For each entity type read from the relational store, drops the indexes of its MongoDB collection
 * and builds one new index from what each special field and each configured aspect adds. Types are
 * read through the Flyway connection, but MongoDB is reached through the MongoDBManager singleton,
 * so the Mongo changes are not part of the SQL transaction.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import ir.galnemex.commons.cm.aspect.ConfiguredAspect;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO_JDBC;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.sql.Connection;
import java.util.List;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

/**
 * Drop all indices of cm entity collections and create new indexes based on
 * Aspect fields (configuration) and SpecialField type
 */
public class V20__ChangeCollectionIndexToRegularIndex extends BaseJdbcMigration implements JdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {

		System.out.println("\n***********  changing index started ....  ***********\n");
		MongoDBManager mongoInstance = MongoDBManager.getInstance();

		List<EntityType> list = EntityTypeDAO_JDBC.getInstance().list(connection);

		for (EntityType entityType : list) {
			DBCollection collection = mongoInstance.getCollection(entityType.getCollectionName());
			// Indexes are dropped before the new one is built, so if a later step throws, this
			// collection is left without its earlier indexes.
			collection.dropIndexes();
			// All contributions go into this single key document, so createIndex builds one
			// compound index per collection rather than one index per field.
			BasicDBObject indices = new BasicDBObject();
			BasicDBObject indicesOptions = mongoInstance.getDefaultIndicesOptions();
			// Special fields are added before aspect fields, so their keys come first in the
			// compound index.
			for (SpecialField specialField : SpecialFieldManager.getInstance().getSpecialFieldList()) {
				specialField.addIndexIfNeeded(indices);
			}
			List<ConfiguredAspect> configuredAspects = entityType.getConfiguredAspects();
			for (ConfiguredAspect configuredAspect : configuredAspects) {
				configuredAspect.getAspect().addIndicesIfNeeded(indices);
			}
			collection.createIndex(indices, indicesOptions);
			System.out.println("changing index for " + entityType + " finished");

		}
		System.out.println("\n***********  changing index finished  *************\n");

	}
}
