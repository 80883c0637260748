/*
 * Builds data in the first version's layout, in SQL tables and in MongoDB collections. It then
 * runs UpgradeCmFrom1To2.executeAll once and checks the result. The SQL side is read back through
 * EnumTypeMgr and EntityTypeMgr after the sessions are closed. The MongoDB side is read straight
 * from the renamed collections, to check field renames, the aspect fields, the history collection
 * and the removal of old collections and fields.
 */
package ir.galnemex.commons.cm.core.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

/**
 * A database in the first version's shape (enum tables, an entity type whose schema holds tag, topic and attachment
 * fields and whose collection has no CM_ET_ prefix, old field names in the instances, entityDiff, tag and
 * relation_col) brought to the second by executeAll.
 */
public class UpgradeCmFrom1To2Test extends CmTestSupport {

	@Test
	public void firstVersionDataIsUpgraded() {
		JdbcTemplate sql = new JdbcTemplate(ApplicationContextProvider.getInitializedApplicationContext().getBean(DataSource.class));
		// The old enum tables are created by hand here, with their first-version columns, before
		// the rows are inserted.
		sql.execute("CREATE TABLE commons_cm.enum_types (id bigint, key varchar(255), label varchar(255))");
		sql.execute("CREATE TABLE commons_cm.enum_members (key varchar(255), label varchar(255), enumtypeid bigint, ordervalue integer)");
		sql.update("INSERT INTO commons_cm.enum_types VALUES (?, ?, ?)", 7, "color", "Color");
		// Green has ordervalue 1 and red has 2, so after the upgrade green must come first among
		// the members.
		sql.update("INSERT INTO commons_cm.enum_members VALUES (?, ?, ?, ?), (?, ?, ?, ?)", "red", "Red", 7, 2, "green", "Green", 7, 1);
		// The schema holds a special field (_uid), a title with a format, a multiple tag field and
		// a file field. The labels field also appears in the view group "main", so the upgrade has
		// to rewrite that group as well.
		String schema = "{\"properties\": {\"_uid\": {\"type\": \"string\"}, \"title\": {\"type\": \"string\", \"format\": \"x\"},"
				+ " \"labels\": {\"type\": \"tag\", \"multiple\": true}, \"picture\": {\"type\": \"file\"}},"
				+ " \"viewGroups\": [{\"id\": \"main\", \"members\": [\"title\", \"labels\"]}]}";
		// The collection name is stored as plain "news", and the raw and processed schemas are the
		// same text.
		sql.update("INSERT INTO commons_cm.ENTITY_TYPES (id, key_, name, rawJsonSchema, processedJsonSchema, collectionName)"
				+ " VALUES (nextval('commons_cm.ENTITY_TYPES_SEQ'), ?, ?, ?, ?, ?)", "news", "News", schema, schema, "news");
		DB db = MongoDBManager.getInstance().getDB();
		// The instance uses the old field names __creator and isDeleted, plus an isDirty flag. The
		// upgrade must rename or drop each of them.
		insert(db, "news", "{_uid: 'n1', __type: 'news', title: 'first', __creator: 'tester', isDeleted: false, labels: ['t1'],"
				+ " picture: {hash: 'h1'}, isDirty: true}");
		// Diff d1 adds fields, including a file object. Diff d2 below changes nothing and should
		// be discarded.
		insert(db, "entityDiff", "{_uid: 'n1', diffUid: 'd1', date: 5, addedFields: {title: 'first', picture: {hash: 'h1'}},"
				+ " deletedFields: {}, changedFields: {}}");
		insert(db, "entityDiff", "{_uid: 'n1', diffUid: 'd2', date: 6, addedFields: {}, deletedFields: {}, changedFields: {}}");
		insert(db, "tag", "{_uid: 't1', text: 'one'}");
		insert(db, "relation_col", "{relationUid: 'r1', deleted: false}");

		new UpgradeCmFrom1To2().executeAll();
		// Sessions are closed so the managers below read the rows as the upgrade rewrote them.
		BaseAbstractEntityMgr.closeCurrentThreadSessions();

		// Members keep their stored order.
		assertEquals("green", EnumTypeMgr.getInstance().getByKey("color").getMembers().get(0).getKey());
		EntityType news = EntityTypeMgr.getInstance().getByKey("news");
		// The old collection name gets the CM_ET_ prefix: "news" becomes "CM_ET_news".
		assertEquals("CM_ET_news", news.getCollectionName());
		// The tag field became the taggable aspect, in the view group too.
		assertTrue(news.hasAspect("taggable") && news.hasAspect("historyKept"));
		assertFalse(news.getRawEntitySchema().getProperties().containsKey("labels"));
		assertEquals("[title, @taggable]", news.getRawEntitySchema().getViewGroupsInfo("main").getMembers().toString());

		// findOne is enough because the collection holds a single instance.
		DBObject n1 = db.getCollection("CM_ET_news").findOne();
		assertEquals("tester", n1.get("_creator"));
		// The tag values move unchanged from labels to the @taggable field.
		assertEquals(Arrays.asList("t1"), n1.get("@taggable"));
		// The file object {hash: 'h1'} is reduced to its hash string.
		assertEquals("h1", n1.get("picture"));
		// The isDirty flag is removed, and the old news and tag collections no longer exist.
		assertFalse(n1.containsField("isDirty") || db.collectionExists("news") || db.collectionExists("tag"));
		// The diff without changes is dropped; a file in the other keeps its hash only.
		List<?> history = (List<?>) db.getCollection("CM_ET_news_History").findOne().get("historyKept");
		assertEquals(1, history.size());
		assertEquals("h1", ((DBObject) ((DBObject) history.get(0)).get("addedFields")).get("picture"));
		// relation_col is renamed to CM_relation_col, and its deleted field to isDeleted, with the
		// value kept.
		assertEquals(false, db.getCollection("CM_relation_col").findOne().get("isDeleted"));
		// The single tag document is moved to CM_tag.
		assertEquals(1, db.getCollection("CM_tag").count());
	}

	/**
	 * JSON.parse accepts the shell-style text used above, with unquoted keys and single quotes.
	 */
	private static void insert(DB db, String collection, String json) {
		db.getCollection(collection).insert((DBObject) JSON.parse(json));
	}
}
