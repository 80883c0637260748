/*
 * Exercises EntityInstanceMgr on a "note" type with one field of each field type, in two ways. One
 * test stores, searches, edits and deletes instances. The other checks the validation errors
 * raised before anything is stored. addType runs once for the class and creates the color enum and
 * the note type that both tests use. errors() collects a refused add into a sorted map of property
 * names and message keys, so the expected text does not depend on the order of the errors.
 */
package ir.galnemex.commons.cm.model.entity_instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.List;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Entity instances of one type kept by EntityInstanceMgr in the MongoDB stand-in, and the field-type handlers'
 * checks that run before anything is stored.
 */
public class EntityInstanceMgrTest extends CmTestSupport {

	/**
	 * Runs once before all tests. The enum must exist before the note type, because the color
	 * field names it.
	 */
	@BeforeClass
	public static void addType() throws Exception {
		EnumType color = EnumTypeMgr.getInstance().createNew();
		color.setKey("color");
		for (String key : new String[] { "red", "green" }) {
			EnumMember member = new EnumMember();
			member.setKey(key);
			color.addToMembers(member);
		}
		EnumTypeMgr.getInstance().add(color);

		EntityType et = EntityTypeMgr.getInstance().createNew();
		et.setKey("note");
		et.setName("Note");
		// The display string function builds its text from the title and pages fields of the
		// instance.
		et.setRawJsonSchema("{\"displayStringFunction\": \"function() { return title + ' (' + pages + ')'; }\","
				+ " \"properties\": {\"title\": {\"type\": \"string\", \"required\": true}, \"pages\": {\"type\": \"integer\"},"
				+ " \"price\": {\"type\": \"double\"}, \"done\": {\"type\": \"boolean\"}, \"day\": {\"type\": \"date\"}, \"body\": {\"type\": \"html\"},"
				+ " \"labels\": {\"type\": \"string\", \"multiple\": true, \"required\": true},"
				+ " \"color\": {\"type\": \"enum\", \"typeParams\": {\"enumType\": \"color\"}},"
				+ " \"shade\": {\"type\": \"enum\", \"typeParams\": {\"enumType\": \"noSuchEnum\"}}}}");
		EntityTypeMgr.getInstance().add(et);
	}

	/**
	 * Builds an unsaved instance of note from JSON text. The same helper builds the partial
	 * payloads passed to edit.
	 */
	private static EntityInstance note(String json) throws Exception {
		return new EntityInstance(EntityTypeMgr.getInstance().getByKey("note"), (ObjectNode) JacksonUtils.convertStringToJsonNode(json));
	}

	@Test
	public void instanceIsSavedSearchedEditedAndDeleted() throws Exception {
		EntityInstanceMgr mgr = EntityInstanceMgrProvider.getMgr("note");
		EntityInstance alpha = mgr.add(note("{\"title\": \"Alpha\", \"pages\": 10, \"color\": {\"key\": \"red\"}}"), false);
		mgr.add(note("{\"title\": \"Beta\", \"pages\": 20, \"labels\": [\"x\", \"y\"]}"), false);
		String uid = alpha.getUid();
		// _creator is filled in with the user the test runs as.
		assertEquals("tester", alpha.get("_creator").asText());
		// The display string is made by the schema's function.
		assertEquals("Alpha (10)", alpha.getDisplayString());

		SearchQuery query = new SearchQuery();
		// Pages >= 15 matches only Beta (20), not Alpha (10).
		query.addToCriteria(new SingleFieldValueRestriction<Integer>(RestrictionOperator.GE, "pages", 15));
		List<EntityInstance> found = mgr.search(query).getItems(0, 10);
		assertEquals(1, found.size());
		assertEquals("[\"x\",\"y\"]", found.get(0).get("labels").toString());

		// The edit gives only pages. The checks below show that title and color keep their stored
		// values.
		mgr.edit(uid, note("{\"pages\": 11}"), false);
		EntityInstance read = mgr.getByUid(uid, false);
		assertEquals("Alpha", read.get("title").asText());
		assertEquals(11, read.get("pages").asInt());
		assertEquals("red", read.get("color").get("key").asText());
		// The display string is recomputed after the edit: "Alpha (11)".
		assertEquals("Alpha (11)", read.getDisplayString());
		// An optional field given as null stays empty instead of becoming 0 or the text "null".
		mgr.edit(uid, note("{\"pages\": null, \"body\": null}"), false);
		read = mgr.getByUid(uid, false);
		// The message shows both stored values if the check fails.
		assertTrue(read.get("pages") + " " + read.get("body"), JacksonUtils.isNull(read.get("pages")) && JacksonUtils.isNull(read.get("body")));

		// Deletion only marks the instance: it is hidden unless deleted ones are asked for.
		mgr.delete(uid, false);
		try {
			mgr.getByUid(uid, false);
			fail("a deleted instance was read");
		} catch (EntityObjectNotFoundException expected) {
		}
		assertTrue(mgr.getByUid(uid, true).get("_isDeleted").asBoolean());
		// Counting without deleted instances gives 1 (Beta). Counting with them gives 2.
		assertEquals(1, mgr.count(false));
		assertEquals(2, mgr.count(true));
		// The last argument decides whether deleted instances are counted: 1 without them, 2 with
		// them.
		assertEquals(1, mgr.searchAndCallOutgoingInterceptors(new SearchQuery(), 0, 10, null, false).getTotalCount());
		assertEquals(2, mgr.searchAndCallOutgoingInterceptors(new SearchQuery(), 0, 10, null, true).getTotalCount());
	}

	@Test
	public void badValuesAreRefusedByTheirFieldTypes() throws Exception {
		// Each entry is the first invalid value of its field type. For example, title 5 is not a
		// string, labels "x" is not an array, and blue is not a member of color. Shade names a
		// member of an enum type that does not exist.
		assertEquals("{color=cm.validation.enumField.invalid, day=cm.validation.dateField.invalid,"
				+ " done=cm.validation.booleanField.invalid, labels=cm.validation.arrayExpected,"
				+ " pages=cm.validation.intField.invalid, price=cm.validation.doubleField.invalid,"
				+ " shade=cm.validation.enumField.type_not_found, title=cm.validation.stringField.invalid}",
				errors("{\"title\": 5, \"pages\": \"ten\", \"price\": \"x\", \"done\": \"yes\", \"day\": \"2020-01-01\","
						+ " \"labels\": \"x\", \"color\": {\"key\": \"blue\"}, \"shade\": {\"key\": \"red\"}}"));
		// A required field may be left out, but not given as null.
		assertEquals("{labels=cm.validation.requiredNotFound}", errors("{\"title\": \"t\", \"labels\": null}"));
		// The reverse case: title is given as null, so it is the only required field reported.
		assertEquals("{title=cm.validation.requiredNotFound}", errors("{\"title\": null, \"labels\": [\"a\"]}"));
		// Each element of a multiple field is checked by the field's type.
		assertEquals("{labels=cm.validation.stringField.invalid}", errors("{\"title\": \"t\", \"labels\": [\"a\", 2]}"));
		// None of the refused adds stored anything, even counting deleted instances.
		assertEquals(0, EntityInstanceMgrProvider.getMgr("note").count(true));
	}

	/** The errors of adding the given note, as property name = message key; nothing may be stored. */
	private static String errors(String json) throws Exception {
		try {
			EntityInstanceMgrProvider.getMgr("note").add(note(json), false);
			fail("an invalid note was stored: " + json);
		} catch (ValidationException e) {
			TreeMap<String, String> errors = new TreeMap<>();
			// TreeMap keys are sorted, and a second error on the same property replaces the first.
			for (ValidationErrorEntry entry : e.getErrorList())
				errors.put(entry.getPropertyInstance().getPropertyInfo().getName(), entry.getDescription());
			return errors.toString();
		}
		return null;
	}
}
