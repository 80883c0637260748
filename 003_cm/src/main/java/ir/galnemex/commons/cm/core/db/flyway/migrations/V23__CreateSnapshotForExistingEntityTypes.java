/*
 * Inserts one row into ENTITY_TYPE_SNAPSHOTS for each existing entity type. Each row copies the
 * type's raw and processed JSON schemas at revision 0, with a fresh uid and a creation timestamp
 * shared by every row.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO_JDBC;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.persistence.sql.SqlUtil;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V23__CreateSnapshotForExistingEntityTypes implements JdbcMigration {

    @Override
    public void migrate(Connection conn) throws Exception {
	List<EntityType> entityTypeList = EntityTypeDAO_JDBC.getInstance().list(conn);
	EntityTypeDAO_JDBC.getInstance().list(conn);
	Timestamp sqlTimestamp = new Timestamp(new Date().getTime());
	// The uid generator comes from the Spring context, so the application context must be
	// initialized before this migration runs.
	UidGenerator uidGenerator = ApplicationContextProvider.getInitializedApplicationContext().getBean("uidGenerator", UidGenerator.class);
	for (EntityType entityType : entityTypeList) {
	    String query = SqlUtil.insertIntoTable("commons_cm.ENTITY_TYPE_SNAPSHOTS",
		    new String[] { "id", "extuid", "creationDate", "revision", "entityTypeId", "rawJsonSchema", "processedJsonSchema" });
	    // The id, revision and entity type id are written into the SQL as literals. The four "?"
	    // placeholders are bound below in order: uid, timestamp, raw schema, processed schema.
	    query += SqlUtil.values(new String[] {
		    SqlUtil.tuple(new Object[] { nextId(), "?", "?", 0,
			    entityType.getId(), "?", "?" }) });
	    try (PreparedStatement pr = conn.prepareStatement(query)) {
		pr.setString(1, uidGenerator.generateUid());
		pr.setTimestamp(2, sqlTimestamp);
		pr.setString(3, entityType.getRawJsonSchema());
		pr.setString(4, entityType.getProcessedJsonSchema());
		pr.execute();
	    }
	}
    }

    /**
     * Starts at 1 and nextId pre-increments, so snapshot ids run 2, 3, 4… unless setId changes the
     * start first.
     */
    private long id = 1;

    protected void setId(long initId) {
	id = initId;
    }

    protected long nextId() {
	return ++id;
    }
}
