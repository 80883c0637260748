/*
 * Base class for tests that need the CM part running with a database and MongoDB. Before each
 * subclass, it recreates PostgreSQL database cm_test and starts an in-memory MongoDB server. It
 * publishes that server's bound port as system property mongo.port, then builds the shared Spring
 * context and runs the Flyway migrations. Afterwards it destroys the context, stops MongoDB and
 * drops the database. Host answers the CM interfaces for one fixed user, and every access check it
 * takes part in passes.
 */
package ir.galnemex.commons.cm;

import de.bwaldvogel.mongo.MongoServer;
import ir.galnemex.commons.cm.aspect.creditable.CmCredibilityContextInterface;
import ir.galnemex.commons.cm.aspect.history_kept.CmHistoryKeptContextInterface;
import ir.galnemex.commons.cm.aspect.private_tag.CmPrivateTagContextInterface;
import ir.galnemex.commons.cm.aspect.topic.CmTopicContextInterface;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.db.flyway.CmFlywayMigrator;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.event_logging.model.EventLogAccessChecker;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.mongo.EvalMemoryBackend;

/**
 * Starts the CM part as the program joins it: cm-test-context.xml supplies what the host must and imports the
 * part's Spring files; PostgreSQL database cm_test (made for each test class) is migrated by CmFlywayMigrator, and
 * MongoDB is the in-memory stand-in.
 */
public abstract class CmTestSupport {

	/**
	 * Server URL with no database; onServer connects to database 'test', because cm_test cannot be
	 * created or dropped from a connection to itself.
	 */
	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	/** The host's part that the CM code asks through its interfaces: one user, "tester", of secret level 1. */
	public static class Host implements CmContextInterface<CmFileInterface>, CmTopicContextInterface,
			CmPrivateTagContextInterface, CmHistoryKeptContextInterface, CmCredibilityContextInterface,
			EventLogAccessChecker {
		@Override
		public String getUsernameByUid(String uid) {
			// Uids stand for usernames as they are.
			return uid;
		}

		@Override
		public String getCurrentUserUsername() {
			return "tester";
		}

		@Override
		public String getCurrentUserFirstName() {
			return "Test";
		}

		@Override
		public String getCurrentUserLastName() {
			return "User";
		}

		@Override
		public Integer getCurrentUserSecretLevel() {
			return 1;
		}

		@Override
		public CmFileInterface createNewFileInstance() {
			// Creating, persisting, sizing, naming and adding files all throw
			// UnsupportedOperationException, so a test that stores files fails.
			throw new UnsupportedOperationException();
		}

		@Override
		public CmFileInterface getFileByHashCodeString(String hashCodeString) {
			// No stored file is ever found for a hash.
			return null;
		}

		@Override
		public CmFileInterface persistTempFile(String tempFileId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getTempFileSize(String tempFileId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getTempFileName(String tempFileId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void addFile(CmFileInterface file) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<Topic> getRootOfAccessTopicsForCurrentUser() {
			// The user reaches the whole topic tree from its root, and no topic is forbidden.
			return Collections.singletonList(TopicMgr.getInstance().getRoot());
		}

		@Override
		public Collection<Topic> getRootOfForbiddenTopicsForCurrentUser() {
			return Collections.emptyList();
		}

		/**
		 * The check methods return without throwing, so every access is allowed.
		 */
		@Override
		public void checkAccessToContainer(String privateTag_container_uid) {
		}

		@Override
		public boolean hasCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid) {
			return true;
		}

		@Override
		public void checkCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid) {
		}

		@Override
		public double getCurrentUserCredibility() {
			// The current user always has credibility 1.
			return 1;
		}

		@Override
		public void checkAccess(String permission) {
		}
	}

	private static MongoServer mongo;

	@BeforeClass
	public static void startCm() throws SQLException {
		// WITH (FORCE) ends other connections to the database first, so a database left by an
		// aborted run can still be dropped.
		onServer("DROP DATABASE IF EXISTS cm_test WITH (FORCE)");
		onServer("CREATE DATABASE cm_test");
		// EvalMemoryBackend keeps its data in memory, so each test class starts with an empty
		// MongoDB.
		mongo = new MongoServer(new EvalMemoryBackend());
		// The port is set before the context is built, so the context can take it when it starts.
		System.setProperty("mongo.port", String.valueOf(mongo.bind().getPort()));
		// The migrations run right after the context starts and before any test, so the schema is
		// in place for every test.
		ApplicationContextProvider.getApplicationContext("classpath:cm-test-context.xml",
				new ApplicationContextInitializer_Config()).getBean(CmFlywayMigrator.class).doMigrate();
	}

	@AfterClass
	public static void stopCm() throws SQLException {
		// The context goes first, so nothing still uses MongoDB or the database when they are
		// stopped and dropped.
		ApplicationContextProvider.destroyTheApplicationContext();
		mongo.shutdownNow();
		onServer("DROP DATABASE cm_test WITH (FORCE)");
	}

	private static void onServer(String sql) throws SQLException {
		// The connection is closed after each single statement.
		try (Connection conn = DriverManager.getConnection(SERVER + "test", "postgres", "")) {
			conn.createStatement().execute(sql);
		}
	}
}
