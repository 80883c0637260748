/*
 * For each entity type with the ir_searchable aspect, moves the value of the @ir_searchable field
 * in every document of its MongoDB collection into @ir_searchable.state.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO_JDBC;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import java.sql.Connection;
import java.util.List;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V21__ChangeIRSearchData extends BaseJdbcMigration implements JdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {

		System.out.println("\n***********  changing search data started   ***********\n");
		MongoDBManager mongoInstance = MongoDBManager.getInstance();

		List<EntityType> list = EntityTypeDAO_JDBC.getInstance().list(connection);

		for (EntityType entityType : list) {

			if (entityType.hasAspect("ir_searchable")) {

				DBCollection collection = mongoInstance.getCollection(entityType.getCollectionName());

				// An empty query matches every document, and updateMulti applies the rename to all
				// of them.
				BasicDBObject searchQuery = new BasicDBObject();
				// The move takes two renames because $rename cannot move a field into a path
				// inside itself. Example: {"@ir_searchable": X} becomes {"@ir_searchable_copy":
				// X}, then {"@ir_searchable": {"state": X}}. Documents without the field are left
				// as they are.
				BasicDBObject updateQuery = new BasicDBObject("$rename",
						new BasicDBObject("@ir_searchable", "@ir_searchable_copy"));
				collection.updateMulti(searchQuery, updateQuery);

				BasicDBObject secondUpdateQuery = new BasicDBObject("$rename",
						new BasicDBObject("@ir_searchable_copy", "@ir_searchable.state"));
				collection.updateMulti(searchQuery, secondUpdateQuery);

				System.out.println("changing search data for " + entityType + " finished");

			}

		}
		System.out.println("\n***********  changing search data finished  *************\n");

	}
}
