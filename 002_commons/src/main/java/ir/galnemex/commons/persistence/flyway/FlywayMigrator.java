/*
 * Runs Flyway schema operations on the injected Flyway instance: clean, migrate, or clean followed
 * by migrate. Both migrating paths finish with showInfo, which logs the description of every known
 * migration at debug level, numbered from zero.
 */
package ir.galnemex.commons.persistence.flyway;

import org.apache.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationInfoService;
import org.springframework.beans.factory.annotation.Autowired;

public class FlywayMigrator {

	private static final transient Logger logger = Logger.getLogger(FlywayMigrator.class);

	@Autowired
	private Flyway flyway;

	public void doClean() {
		logger.info("cleaning DB...");
		flyway.clean();
		logger.info("DB cleaned.");
	}

	/**
	 * Logs "Migrated successfully" without checking anything; callers reach it only after migrate
	 * returned without throwing.
	 */
	protected static void showInfo(Flyway flyway) {

		logger.info("Migrated successfully");
		MigrationInfoService migrationInfoService = flyway.info();
		MigrationInfo[] migrations = migrationInfoService.all();
		logger.debug("migrations info:");
		for (int i = 0; i < migrations.length; i++) {
			logger.debug(i + ": " + migrations[i].getDescription().toString());
		}

	}

	public void doMigrate() {
		logger.info("Migrating...");
		this.flyway.migrate();
		logger.info("Finished Migrating.");
		showInfo(this.flyway);

	}

	/**
	 * Clean runs first and drops every object in the configured schemas, so all existing data is
	 * lost before migrate rebuilds the schema.
	 */
	public void doResetAndMigrate() {

		logger.info("cleaning DB...");
		flyway.clean();
		logger.info("DB cleaned.");

		logger.info("Migrating ...");
		flyway.migrate();
		logger.info("Migrated.");

		showInfo(flyway);

	}

}
