/*
 * Checks that SearchQueryConverter refuses malformed search DTOs with a message that names the
 * fault. Each case is JSON written with single quotes, which are turned into double quotes before
 * the shared ObjectMapper reads it into a SearchQueryDTO. That DTO is then converted against the
 * field context of SearchItemFields. A case passes only if InvalidSearchQueryDtoException is
 * thrown and its message contains the given part.
 */
package ir.galnemex.commons.api.search;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.persistence.hibernate.search.SearchItemFields;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonMappingException;

public class SearchQueryConverterTest {

	private static SearchQuery convert(String json) throws Exception {
		// Single quotes keep the JSON readable as Java literals, but every one is replaced, so no
		// test value may itself hold an apostrophe.
		SearchQueryDTO dto = ObjectMapperProvider.getObjectMapper().readValue(json.replace('\'', '"'), SearchQueryDTO.class);
		return SearchQueryConverter.convert(dto, new SearchItemFields());
	}

	private static void assertRejected(String json, String messagePart) throws Exception {
		try {
			convert(json);
			// Reached only when conversion returned normally; the JSON is passed as the failure
			// message so the accepted input is shown.
			fail(json);
		} catch (InvalidSearchQueryDtoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
		}
	}

	@Test
	public void badRestrictionsAreRejected() throws Exception {
		assertRejected("{'restrictions': [{'field': 'name', 'value': 'a'}]}", "'type'");
		assertRejected("{'restrictions': [{'type': 'about', 'field': 'name', 'value': 'a'}]}", "Unknown type");
		assertRejected("{'restrictions': [{'type': 'eq', 'field': 'nope', 'value': 'a'}]}", "Unknown field");
		// 'secret' is declared not searchable in SearchItemFields, so a known field is still
		// refused.
		assertRejected("{'restrictions': [{'type': 'eq', 'field': 'secret', 'value': 'a'}]}", "not searchable");
		// 'name' is a string field, so a path cannot go on into it the way 'owner.name' goes into
		// the owner context.
		assertRejected("{'restrictions': [{'type': 'eq', 'field': 'name.first', 'value': 'a'}]}", "not a dto-property");
		assertRejected("{'restrictions': [{'type': 'eq', 'field': 'owner..name', 'value': 'a'}]}", "empty parts");
		// 'rank' is an integer field; the value here is the JSON string '3', not the number 3, and
		// is refused.
		assertRejected("{'restrictions': [{'type': 'eq', 'field': 'rank', 'value': '3'}]}", "Invalid int");
		// The 'in' type needs 'collection' to be a JSON array; the number 1 is refused.
		assertRejected("{'restrictions': [{'type': 'in', 'field': 'rank', 'collection': 1}]}", "array");
		// without a field context there is no query at all
		assertNull(SearchQueryConverter.convert(new SearchQueryDTO(), null));
	}

	@Test
	public void badOrdersAreRejected() throws Exception {
		assertRejected("{'orders': [{'dir': 'asc'}]}", "not provided");
		assertRejected("{'orders': [{'field': 'nope'}]}", "Unknown field");
		// 'owner' is a DTO field, so an order on it is refused; only primitive fields can be
		// sorted.
		assertRejected("{'orders': [{'field': 'owner'}]}", "not primitive");
		assertRejected("{'orders': [{'field': 'note'}]}", "not sortable");
		// The direction is parsed while Jackson reads the DTO, so 'desc' fails before conversion,
		// with IllegalArgumentException as the cause; HibernateSearchTest sorts descending with
		// 'des'.
		try {
			convert("{'orders': [{'field': 'name', 'dir': 'desc'}]}");
			fail();
		} catch (JsonMappingException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

}
