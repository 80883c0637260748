/*
 * Checks the taggable aspect end to end. An entity type 'photo' with that aspect is made, and
 * instances naming tags by text or by uid are added. TagMgr is then used to count, fetch, search
 * and delete tags. The test also checks that a blank tag text fails validation and that malformed
 * TagMgr calls answer with status 400.
 */
package ir.galnemex.commons.cm.aspect.taggable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.aspect.taggable.model.TagData;
import ir.galnemex.commons.cm.aspect.taggable.model.logic.TagMgr;
import ir.galnemex.commons.cm.core.validation.ValidationException;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.junit.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The "taggable" aspect: tags named on an entity instance are kept once each in CM_tag by TagMgr.
 */
public class TaggableTest extends CmTestSupport {

	/**
	 * Adds a 'photo' instance from JSON through that type's manager; the type must already exist,
	 * so this is called only after it is added.
	 */
	private static EntityInstance add(String json) throws Exception {
		EntityInstanceMgr mgr = EntityInstanceMgrProvider.getMgr("photo");
		return mgr.add(new EntityInstance(EntityTypeMgr.getInstance().getByKey("photo"),
				(ObjectNode) JacksonUtils.convertStringToJsonNode(json)), false);
	}

	@Test
	public void tagsAreMadeOnceAndFoundByTextOrUid() throws Exception {
		EntityType et = EntityTypeMgr.getInstance().createNew();
		et.setKey("photo");
		et.setName("Photo");
		et.setRawJsonSchema("{\"properties\": {\"caption\": {\"type\": \"string\"}}, \"aspects\": {\"taggable\": {}}}");
		EntityTypeMgr.getInstance().add(et);

		// Tags given only by text are created, and each is given a uid that is stored under '_uid'
		// in the instance.
		EntityInstance first = add("{\"caption\": \"a\", \"@taggable\": [{\"text\": \"Sea\"}, {\"text\": \"sun\"}]}");
		// Sea's uid is kept for the lookup, search and delete below.
		String sea = first.get("@taggable").get(0).get("_uid").asText();
		// The same text names the same tag; a uid alone is given its text.
		EntityInstance second = add("{\"caption\": \"b\", \"@taggable\": [{\"text\": \"Sea\"}, {\"_uid\": \""
				+ first.get("@taggable").get(1).get("_uid").asText() + "\"}]}");
		// Equal JSON means both instances hold the same tags, with the same text and uid, in the
		// same order.
		assertEquals(first.get("@taggable").toString(), second.get("@taggable").toString());

		TagMgr tags = ApplicationContextProvider.getInitializedApplicationContext().getBean(TagMgr.class);
		// Two instances name four tag entries, yet only two tags exist, so no duplicate was made.
		assertEquals(2, tags.getList(0, -1).getTotalCount());
		assertEquals("Sea", tags.getByUid(sea).getText());
		// Search is by part of the text, in any case.
		assertEquals(sea, tags.search("se").getItems().get(0).getUid());

		try {
			// A text of only a space counts as blank.
			add("{\"@taggable\": [{\"text\": \" \"}]}");
			fail("a blank tag was taken");
		} catch (ValidationException e) {
			// The error description is the message key, not a translated text.
			assertEquals("cm.validation.tagField.blankText", e.getErrorList().get(0).getDescription());
		}
		// A tag with neither uid nor text, and a delete by a blank uid, are both refused as bad
		// requests.
		assertBadRequest(() -> tags.addIfNotExists(new TagData()));
		assertBadRequest(() -> tags.delete(" "));
		// A deleted tag leaves every instance that had it.
		tags.delete(sea);
		// The instance is read back from storage, and its tag list no longer contains the deleted
		// uid.
		assertFalse(EntityInstanceMgrProvider.getMgr("photo").getByUid(first.getUid(), false).get("@taggable").toString()
				.contains(sea));
	}

	/**
	 * Runnable.run cannot throw checked exceptions, so these TagMgr calls and ResponseException
	 * must all be unchecked.
	 */
	private static void assertBadRequest(Runnable call) {
		try {
			call.run();
			fail("no error");
		} catch (ResponseException e) {
			assertEquals(400, e.getResponse().getStatus());
		}
	}
}
