/*
 * Runs the commons_cm migrations through CmFlywayMigrator against a PostgreSQL database that is
 * dropped and created again around every test. One static Spring context holds the DataSource and
 * the singletons that the Java migrations look up. It is built once, handed to
 * ApplicationContextHolder, and torn down after all tests. The tests read the results with plain
 * JDBC and check them as lists of strings; one test also checks them with Hibernate schema
 * validation.
 */
package ir.galnemex.commons.cm.core.db.flyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.galnemex.commons.cm.aspect.history_kept.Aspect_HistoryKept;
import ir.galnemex.commons.cm.aspect.history_kept.model.logic.EntityInstanceMgr_HistoryKeptRelated;
import ir.galnemex.commons.model.uid.UidGenerator_Random;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextHolder;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The commons_cm migrations run by CmFlywayMigrator on a database of their own (cm_flyway_test on
 * 127.0.0.1:5432, made again for each test), with the beans that the Java migrations look up.
 */
public class CmFlywayMigratorTest {

	/**
	 * Server URL without a database name. The test database name or "test" is appended to it.
	 */
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	private static final String DB = "cm_flyway_test";

	private static AnnotationConfigApplicationContext context;

	@BeforeClass
	public static void start() {
		// The beans are registered as ready-made singletons before refresh(), so the context never
		// needs to construct them.
		context = new AnnotationConfigApplicationContext();
		ConfigurableListableBeanFactory beans = context.getBeanFactory();
		// DriverManagerDataSource opens a new connection for each request and does not pool
		// connections. That lets the database be dropped and created again between tests without
		// stale connections.
		beans.registerSingleton("dataSource", new DriverManagerDataSource(SERVER + DB, "postgres", ""));
		// Looked up by the Java migrations: V19 the two history beans, V20 and V21 MongoDBManager
		// (on an empty database they find no entity type to work on), V23 "uidGenerator".
		beans.registerSingleton("aspect_HistoryKept", new Aspect_HistoryKept());
		beans.registerSingleton("entityInstanceMgr_HistoryKeptRelated", new EntityInstanceMgr_HistoryKeptRelated());
		beans.registerSingleton("mongoDBManager", new MongoDBManager());
		beans.registerSingleton("uidGenerator", new UidGenerator_Random());
		context.register(CmFlywayMigrator.class);
		// Refresh runs only after CmFlywayMigrator is registered, so the migrator is created with
		// the singletons above already in place.
		context.refresh();
		// The migrations look their beans up through this holder rather than through injection, so
		// the context must be handed over before any test migrates.
		new ApplicationContextHolder().setApplicationContext(context);
	}

	@AfterClass
	public static void stop() {
		ApplicationContextProvider.destroyTheApplicationContext();
	}

	@Before
	public void createDatabase() throws SQLException {
		// IF EXISTS allows for a database left over from an interrupted run. FORCE ends any
		// sessions still connected to it, so the drop does not fail.
		onServer("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		onServer("CREATE DATABASE " + DB);
	}

	@After
	public void dropDatabase() throws SQLException {
		// Dropping the database after each test means no test sees rows left by another.
		onServer("DROP DATABASE " + DB + " WITH (FORCE)");
	}

	@Test
	public void emptyDatabaseGetsTheMappedSchema() throws SQLException {
		context.getBean(CmFlywayMigrator.class).doMigrate();

		// Only successful rows that have a version are kept, ordered by installed_rank. Flyway's
		// repeatable migrations, which have no version, are left out. Each entry reads as type and
		// version, for example "JDBC 2".
		List<String> history = column("SELECT type || ' ' || version FROM commons_cm.cm_schema_version"
				+ " WHERE success AND version IS NOT NULL ORDER BY installed_rank");
		assertEquals("[SQL 1, JDBC 2, JDBC 4, SQL 5, JDBC 14, JDBC 19, JDBC 20, JDBC 21, SQL 22, JDBC 23, JDBC 24, SQL 25]",
				history.toString());
		List<String> topicColumns = column("SELECT column_name FROM information_schema.columns"
				+ " WHERE table_schema = 'commons_cm' AND table_name = 'topics'");
		// Together with the next check, this shows the migrations end with the parent column named
		// parentid and no parenttopicid column.
		assertTrue(topicColumns.contains("parentid"));
		assertFalse(topicColumns.contains("parenttopicid"));
		// InitialV1.sql: the root topic, with a uid in place of $UID.
		assertEquals("[root 1 false]", column("SELECT name || ' ' || secretLevel || ' ' || deleted"
				+ " FROM commons_cm.TOPICS WHERE parentId IS NULL AND extuid <> '$UID'").toString());

		// Hibernate checks every mapped table, column and sequence against the migrated database.
		new Configuration()
				.addResource("ir/galnemex/commons/cm/model/entity_type/EntityType.hbm.xml")
				.addResource("ir/galnemex/commons/cm/model/entity_type/EntityTypeSnapshot.hbm.xml")
				.addResource("ir/galnemex/commons/cm/aspect/topic/model/Topic.hbm.xml")
				.setProperty("hibernate.connection.url", SERVER + DB)
				.setProperty("hibernate.connection.username", "postgres")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "validate")
				.buildSessionFactory().close();
	}

	@Test
	public void topicsKeepParentAndOrderFromV4ThroughV24() throws SQLException {
		// Stop after V2 (the root topic), add topics as the program left them then, and go on.
		Flyway upToV2 = new Flyway();
		upToV2.setDataSource(context.getBean(DataSource.class));
		upToV2.setLocations("ir/galnemex/commons/cm/core/db/flyway/migrations");
		upToV2.setSchemas("commons_cm");
		upToV2.setTable("cm_schema_version");
		upToV2.setTargetAsString("2");
		upToV2.migrate();
		// The SELECT takes the root's id as parentTopicId, so each inserted row becomes a direct
		// child of the root, with its id taken from TOPICS_SEQ.
		try (Connection conn = DriverManager.getConnection(SERVER + DB, "postgres", "");
				PreparedStatement insert = conn.prepareStatement("INSERT INTO commons_cm.TOPICS"
						+ " (id, extuid, name, secretLevel, deleted, parentTopicId)"
						+ " SELECT nextval('commons_cm.TOPICS_SEQ'), ?, ?, 1, ?, id FROM commons_cm.TOPICS WHERE name = 'root'")) {
			// The rows are inserted in the order a, b, c, so their ids rise in that order.
			for (String name : new String[] { "a", "b", "c" }) {
				insert.setString(1, "uid-" + name);
				insert.setString(2, name);
				// Only b is marked deleted. That is why it ends up last, after c.
				insert.setBoolean(3, "b".equals(name));
				insert.executeUpdate();
			}
		}

		context.getBean(CmFlywayMigrator.class).doMigrate();

		// V4 numbered a, b, c as 0, 1, 2 by parentTopicId; V24 then put the deleted b last.
		assertEquals("[a 0, c 1, b 2]", column("SELECT t.name || ' ' || t.indexInParent FROM commons_cm.TOPICS t"
				+ " JOIN commons_cm.TOPICS p ON t.parentId = p.id WHERE p.name = 'root' ORDER BY t.indexInParent").toString());
	}

	/**
	 * Connects to the server's "test" database, not cm_flyway_test, because PostgreSQL cannot drop
	 * the database a session is connected to.
	 */
	private static void onServer(String sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection(SERVER + "test", "postgres", "")) {
			conn.createStatement().execute(sql);
		}
	}

	/**
	 * Returns the first column of each row as a string, in query order. That is why the queries
	 * join several fields into one string per row.
	 */
	private static List<String> column(String query) throws SQLException {
		List<String> out = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(SERVER + DB, "postgres", "");
				ResultSet rs = conn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				out.add(rs.getString(1));
			}
		}
		return out;
	}
}
