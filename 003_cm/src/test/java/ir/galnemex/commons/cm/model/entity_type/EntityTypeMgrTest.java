/*
 * Tests that EntityTypeMgr stores entity types and reads them back in a new Hibernate session. The
 * first test checks the processed schema, aspects, collection name and snapshots, and that an
 * update adds a snapshot. The second test checks that invalid types are refused and never stored.
 * newType only builds an unsaved type; add or update stores it.
 */
package ir.galnemex.commons.cm.model.entity_type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.model.InvalidEntityModificationException;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;

import java.util.TreeSet;

import org.junit.Test;

/**
 * Entity types saved through EntityTypeMgr into commons_cm and read back in a new Hibernate session.
 */
public class EntityTypeMgrTest extends CmTestSupport {

	/**
	 * Builds the type without saving it, so a test can pass it to add or expect add to refuse it.
	 */
	private static EntityType newType(String key, String name, String schema) {
		EntityType et = EntityTypeMgr.getInstance().createNew();
		et.setKey(key);
		et.setName(name);
		et.setRawJsonSchema(schema);
		return et;
	}

	@Test
	public void typeIsSavedWithProcessedSchemaAndSnapshots() throws EntityTypeNotFoundException {
		EntityTypeMgr mgr = EntityTypeMgr.getInstance();
		mgr.add(newType("book", "Book", "{\"properties\": {\"title\": {\"type\": \"string\", \"required\": true}},"
				+ " \"aspects\": {\"taggable\": {}}}"));
		BaseAbstractEntityMgr.closeCurrentThreadSessions();

		EntityType read = mgr.getExistingByKey("book");
		assertEquals("Book", read.getName());
		// The collection name is "CM_ET_", then the key, then "_" and digits, for example
		// CM_ET_book_12. The name itself is the assertion message.
		assertTrue(read.getCollectionName(), read.getCollectionName().matches("CM_ET_book_\\d+"));
		// The processed schema adds the special fields and the aspect's property, and the default extents.
		assertEquals("[@taggable, _creationdDate, _creator, _displayString, _isDeleted, _uid, title]",
				new TreeSet<>(read.getProcessedEntitySchema().getProperties().keySet()).toString());
		// The default "full" extent includes title, and the "list" extent leaves it out.
		assertTrue(read.getProcessedEntitySchema().getExtentInfo("full").contains("title"));
		assertFalse(read.getProcessedEntitySchema().getExtentInfo("list").contains("title"));
		assertTrue(read.hasAspect("taggable"));
		// The first save makes one snapshot, created by the user the test runs as.
		assertEquals(1, read.getSnapshots().size());
		assertEquals("tester", read.getSnapshots().get(0).getCreatorUsername());

		// The new raw schema has no aspects section, so the update drops taggable and adds year.
		read.setRawJsonSchema("{\"properties\": {\"title\": {\"type\": \"string\"}, \"year\": {\"type\": \"integer\"}}}");
		mgr.update(read);
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		read = mgr.getExistingByKey("book");
		// The update adds a second snapshot and keeps the first.
		assertEquals(2, read.getSnapshots().size());
		assertTrue(read.getProcessedEntitySchema().getProperties().containsKey("year"));
		assertFalse(read.hasAspect("taggable"));
	}

	@Test
	public void invalidTypesAreRefused() {
		EntityTypeMgr mgr = EntityTypeMgr.getInstance();
		// A property named as a special field, and an aspect that does not exist: 400.
		assertBadRequest(newType("t1", "T1", "{\"properties\": {\"_uid\": {\"type\": \"string\"}}}"));
		assertBadRequest(newType("t2", "T2", "{\"properties\": {}, \"aspects\": {\"noSuchAspect\": {}}}"));
		try {
			// A blank name with no schema raises InvalidEntityModificationException, not a
			// ResponseException with a status.
			mgr.add(newType("t3", " ", null));
			fail("a type without a name was saved");
		} catch (InvalidEntityModificationException expected) {
		}
		try {
			// t1 was refused above, so looking it up must fail.
			mgr.getExistingByKey("t1");
			fail("a refused type was found");
		} catch (EntityTypeNotFoundException expected) {
		}
	}

	/**
	 * Only a ResponseException is caught here. Any other exception propagates and fails the test.
	 */
	private static void assertBadRequest(EntityType et) {
		try {
			EntityTypeMgr.getInstance().add(et);
			fail("the type was saved: " + et.getKey());
		} catch (ResponseException e) {
			assertEquals(400, e.getResponse().getStatus());
		}
	}
}
