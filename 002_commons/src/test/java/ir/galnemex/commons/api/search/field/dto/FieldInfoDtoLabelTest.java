/*
 * Checks how FieldInfoDtoFactory labels the field descriptions of SearchItemFields under the
 * prefix 'search.'. The message source holds only two English texts. The fields cover four cases:
 * a label key that is translated, a '$verbatim.' key, no key at all, and a field nested in the
 * 'owner' DTO.
 */
package ir.galnemex.commons.api.search.field.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.persistence.hibernate.search.SearchItemFields;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.i18n.SimpleMessageTranslator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;

public class FieldInfoDtoLabelTest {

	/**
	 * Indexes the DTOs by key so each assertion can pick its field; a repeated key would keep the
	 * last DTO.
	 */
	private static Map<String, AbstractFieldInfoDTO<?>> byKey(Collection<AbstractFieldInfoDTO<?>> dtos) {
		Map<String, AbstractFieldInfoDTO<?>> map = new HashMap<String, AbstractFieldInfoDTO<?>>();
		for (AbstractFieldInfoDTO<?> dto : dtos)
			map.put(dto.getKey(), dto);
		return map;
	}

	@Test
	public void fieldDescriptionsCarryTranslatedVerbatimOrNoLabels() {
		StaticMessageSource messages = new StaticMessageSource();
		messages.addMessage("item.name", Locale.ENGLISH, "Item name");
		messages.addMessage("search.owner.name", Locale.ENGLISH, "Owner name");
		MessageTranslator translator = new SimpleMessageTranslator(messages, Locale.ENGLISH);

		Map<String, AbstractFieldInfoDTO<?>> fields = byKey(
				FieldInfoDtoFactory.createFieldInfoDtoCollection(new SearchItemFields(), "search.", translator));
		// "search.item.name" is missing, so the shorter "item.name" is used
		assertEquals("Item name", fields.get("name").getLabel());
		// rank's label key is '$verbatim.Rank'; no message exists for it, yet the text after the
		// prefix is shown as written.
		assertEquals("Rank", fields.get("rank").getLabel());
		// note was declared with no label key, so its label is null rather than some fallback
		// text.
		assertNull(fields.get("note").getLabel());
		CompoundFieldInfoDTO owner = (CompoundFieldInfoDTO) fields.get("owner");
		// The nested field's own label key is just 'name', but 'search.owner.name' is matched, so
		// the lookup for a nested field includes the parent's key.
		assertEquals("Owner name", byKey(owner.getFields()).get("name").getLabel());

		// with no message for any suffix, the last part of the key is shown
		assertEquals("key", new PrimitiveFieldInfoDTO(new FieldInfo_String("a", "a", "a", null, "unknown.key", true, null),
				"search.", translator).getLabel());
	}

}
