/*
 * Flyway migration version 19 that passes the connection Flyway supplies to
 * ChangeMaintenanceOfHistoryToNewModel.init, so that work runs on this migration's connection.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import ir.galnemex.commons.cm.aspect.history_kept.convertor.ChangeMaintenanceOfHistoryToNewModel;

import java.sql.Connection;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V19__ChangeMaintenanceOfHistoryToNewModel extends BaseJdbcMigration implements JdbcMigration {

	@Override
	public void migrate(Connection conn) throws Exception {
		ChangeMaintenanceOfHistoryToNewModel.init(conn);
	}
}
