/*
 * Flyway Java migration whose migrate body is empty, so applying it only records version 14 in the
 * schema history.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import java.sql.Connection;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V14__AddIndexToUidInDiff implements JdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {
	}

}
