/*
 * Wraps a Flyway instance for the CM relational schema and exposes clean, migrate and repair
 * operations; cleaning also wipes MongoDB data through MongoDBManager. The Flyway object is built
 * only in initiate, which Spring runs after injecting the data source. Every other method
 * therefore relies on that callback having run first.
 */
package ir.galnemex.commons.cm.core.db.flyway;

import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Autowired;

public class CmFlywayMigrator {
    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final Logger logger = Logger.getLogger(CmFlywayMigrator.class);

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    @Autowired
    private DataSource dataSource;
    @Autowired
    private MongoDBManager mongoDBManager;

    // ------------------------------------------------------------------------
    // Private fields
    // ------------------------------------------------------------------------
    private Flyway flyway;

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    @PostConstruct
    public void initiate() {
        // Migrations are read from this classpath package, only the commons_cm schema is managed,
        // and applied versions are recorded in cm_schema_version, so different modules can keep
        // separate histories in one database.
        flyway = new Flyway();
        flyway.setDataSource(dataSource);
        flyway.setLocations(new String[] { "ir/galnemex/commons/cm/core/db/flyway/migrations" });
        flyway.setSchemas(new String[] { "commons_cm" });
        flyway.setTable("cm_schema_version");
    }

    /**
     * Destructive: Flyway drops every object in commons_cm, then all MongoDB data goes too. The
     * relational clean and the Mongo delete are separate steps, so a failure between them leaves
     * the two stores out of step.
     */
    public void doClean() {
        logger.debug("started deleting CM DB...");
        flyway.clean();
        logger.debug("finished deleting CM DB.");

        logger.info("deleting all mongo data...");
        mongoDBManager.deleteAllData();
        logger.info("all mongo data deleted.");
    }

    public void doMigrate() {
        logger.debug("migrating CM DB...");
        flyway.migrate();
        logger.debug("finished migrating CM DB.");
    }

    /**
     * Cleaning first means every migration from the lowest version runs against an empty schema
     * and an empty Mongo store.
     */
    public void doCleanAndMigrate() {
        doClean();
        doMigrate();
    }

    /**
     * Flyway repair fixes the metadata table, for example by removing failed migration entries,
     * without touching the schema's objects.
     */
    public void doRepair() {
        logger.info("reparing CM flyway metadata...");
        flyway.repair();
        logger.info("finish reparing CM flyway metadata...");
    }
}
