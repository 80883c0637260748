/*
 * Loads every entity type over the given JDBC connection and passes each one to an
 * EntityTypeProcessor. Types returned non-null are updated, and the connection is committed once
 * at the end.
 */
package ir.galnemex.commons.cm.util.entity_iteration;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO_JDBC;

import java.sql.Connection;
import java.util.List;

public class EntityTypeIterationUtils {

	public static void iterateOverEntityTypes(EntityTypeProcessor entityTypeProcessor, Connection conn) throws Exception {
		List<EntityType> entityTypeList = EntityTypeDAO_JDBC.getInstance().list(conn);
		for (EntityType entityType : entityTypeList) {
			EntityType processedEntityType = entityTypeProcessor.process(entityType);
			if (processedEntityType == null) {
				continue;
			}
			EntityTypeDAO_JDBC.getInstance().update(conn, processedEntityType);
		}
		// An exception from process or update skips this commit, leaving it to the caller to
		// decide about earlier updates.
		conn.commit();
	}

}
