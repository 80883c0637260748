package ir.galnemex.commons.util.jackson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class JacksonUtilsTest {

	private static ObjectNode json(String text) throws Exception {
		return (ObjectNode) JacksonUtils.convertStringToJsonNode(text.replace('\'', '"'));
	}

	@Test
	public void mergeJoinsNestedObjectsAndReplacesOtherValues() throws Exception {
		ObjectNode target = json("{'a': 1, 'o': {'x': 1, 'y': 2}, 'l': [1]}");
		JacksonUtils.merge(json("{'a': 2, 'o': {'y': 3, 'z': 4}, 'l': [2, 3], 'n': null}"), target);
		assertEquals(json("{'a': 2, 'o': {'x': 1, 'y': 3, 'z': 4}, 'l': [2, 3], 'n': null}"), target);
		JacksonUtils.merge(null, target);
		assertEquals(4, target.size());

		JacksonUtils.renamePropertyNotNull(target, "a", "b");
		JacksonUtils.renamePropertyNotNull(target, "n", "m");
		assertEquals(json("{'b': 2, 'o': {'x': 1, 'y': 3, 'z': 4}, 'l': [2, 3], 'n': null}"), target);
	}

	@Test
	public void convertToListNeedsAnArrayOfConvertibleElements() throws Exception {
		assertEquals(Arrays.asList(2, 3), JacksonUtils.convertToList(json("{'l': [2, 3]}").get("l"), Integer.class));
		assertTrue(JacksonUtils.convertToList(json("{'l': null}").get("l"), Integer.class).isEmpty());
		try {
			JacksonUtils.convertToList(json("{'l': 1}").get("l"), Integer.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			JacksonUtils.convertToList(json("{'l': [{'x': 1}]}").get("l"), Integer.class);
			fail();
		} catch (JsonProcessingException expected) {
		}
	}

}
