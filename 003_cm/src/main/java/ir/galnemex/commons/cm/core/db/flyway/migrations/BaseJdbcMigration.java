package ir.galnemex.commons.cm.core.db.flyway.migrations;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

/**
 * Base of the Java migrations of the commons_cm schema. Each subclass implements migrate with the
 * connection that Flyway hands it.
 */
public abstract class BaseJdbcMigration implements JdbcMigration {

}
