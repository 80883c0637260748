/*
 * Starts one in-memory Mongo server per class, inserts six documents once, and shares them
 * read-only across all tests. The search helper builds a query with a single criterion sorted by
 * name and returns the matching names joined by commas, so each test compares short strings. One
 * test checks the converter's $where script text directly, without running it.
 */
package ir.galnemex.commons.persistence.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.SimpleOrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.FieldInCollectionRestriction;
import ir.galnemex.commons.model.search.criterion.FieldRangeRestriction;
import ir.galnemex.commons.model.search.criterion.InterFieldsRestriction;
import ir.galnemex.commons.model.search.criterion.LogicalOperator;
import ir.galnemex.commons.model.search.criterion.LogicalRestriction;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;
import ir.galnemex.commons.model.search.criterion.StringRestriction;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Search queries converted to Mongo queries and run on an in-memory mongo-java-server.
 */
public class MongoDBSearcherTest {

	private static MongoServer server;
	private static MongoClient client;
	private static DBCollection items;

	/**
	 * The legacy DB, DBCollection and insert API used below is deprecated.
	 */
	@SuppressWarnings("deprecation")
	@BeforeClass
	public static void setUp() {
		server = new MongoServer(new MemoryBackend());
		// The client connects to the address returned when the in-memory server binds.
		client = new MongoClient(new ServerAddress(server.bind()));
		items = client.getDB("searcher_test").getCollection("items");
		// Each row holds name, rank and owner.name. "a.b" and "axb" differ only where a
		// regular-expression dot would match any character.
		Object[][] rows = { { "apple", 0, "alice" }, { "banana", 1, "alice" }, { "cherry", 2, "alice" }, { "bob", 1, "bob" },
				{ "a.b", 3, "bob" }, { "axb", 3, "bob" } };
		for (Object[] row : rows)
			items.insert(new BasicDBObject("name", row[0]).append("rank", row[1]).append("owner", new BasicDBObject("name", row[2])));
	}

	@AfterClass
	public static void tearDown() {
		client.close();
		server.shutdownNow();
	}

	private static String names(List<ObjectNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (ObjectNode node : nodes)
			sb.append(sb.length() == 0 ? "" : ",").append(node.get("name").asText());
		return sb.toString();
	}

	private static String search(SearchCriterion criterion) throws InvalidSearchQueryException {
		SearchQuery query = new SearchQuery();
		query.addToCriteria(criterion);
		query.addToOrderEntries(new SimpleOrderEntry("name", OrderDirection.ASCENDING));
		// Ten is more than the six documents, so a single page holds every match.
		return names(new MongoDBSearcher().search(items, query).getItems(0, 10));
	}

	@Test
	public void searchQueryFindsMatchingDocumentsInPages() throws InvalidSearchQueryException {
		SearchQuery query = new SearchQuery();
		query.addToCriteria(new SingleFieldValueRestriction<String>(RestrictionOperator.EQ, "owner.name", "alice"));
		query.addToCriteria(new SingleFieldValueRestriction<Integer>(RestrictionOperator.GE, "rank", 1));
		query.addToOrderEntries(new SimpleOrderEntry("rank", OrderDirection.DESCENDING));
		PagedList<ObjectNode> result = new MongoDBSearcher().search(items, query);
		// Alice's documents with rank at least 1 are banana (1) and cherry (2); sorted by rank
		// descending, cherry comes first, and offset 1 then returns only banana.
		assertEquals(2, result.getTotalSize());
		assertEquals("cherry", names(result.getItems(0, 1)));
		assertEquals("banana", names(result.getItems(1, 5)));
		// A query with no criteria matches all six documents.
		assertEquals(6, new MongoDBSearcher().search(items, new SearchQuery()).getTotalSize());
	}

	@Test
	public void eachRestrictionTypeBecomesItsMongoQuery() throws InvalidSearchQueryException {
		// NE on owner.name drops alice's three documents, leaving bob's three in name order.
		assertEquals("a.b,axb,bob", search(new SingleFieldValueRestriction<String>(RestrictionOperator.NE, "owner.name", "alice")));
		// the range leaves out its upper bound
		assertEquals("banana,bob", search(new FieldRangeRestriction<Integer>("rank", 1, 2)));
		// Apple has rank 0 and cherry rank 2; the rank-1 and rank-3 documents are left out.
		assertEquals("apple,cherry", search(new FieldInCollectionRestriction<Integer>("rank", Arrays.asList(0, 2))));
		// the text is matched literally and case-insensitively
		assertEquals("a.b", search(new StringRestriction("name", "A.B")));
		// Rank below 1 gives apple, and "OB" found inside "bob" gives bob; since only the name
		// field is searched, owners named bob add nothing.
		assertEquals("apple,bob", search(new LogicalRestriction(LogicalOperator.OR, Arrays.<SearchCriterion>asList(
				new SingleFieldValueRestriction<Integer>(RestrictionOperator.LT, "rank", 1), new StringRestriction("name", "OB")))));
	}

	@Test
	public void fieldComparisonIsAnEscapedWhereScript() {
		// Each dotted path becomes chained bracket lookups on this, with every segment as a quoted
		// string, so the quote in na"me is escaped. Both values must be truthy before they are
		// compared, so a document whose rank is 0 fails the script.
		BasicDBObject where = MongoDBSearchConverter.convertInterFieldsRestriction(
				new InterFieldsRestriction(RestrictionOperator.LE, "rank", "owner.na\"me"));
		assertEquals("(this[\"rank\"]) && (this[\"owner\"][\"na\\\"me\"]) && ((this[\"rank\"]) <= (this[\"owner\"][\"na\\\"me\"]))",
				where.get("$where"));
	}

	@Test
	public void customAndUnknownCriteriaAreRefused() throws InvalidSearchQueryException {
		try {
			// A custom restriction fails with IllegalStateException, not with
			// InvalidSearchQueryException.
			search(new SimpleCustomRestriction());
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// A criterion type the converter doesn't recognise is rejected with
			// InvalidSearchQueryException.
			search(new SearchCriterion() {
			});
			fail();
		} catch (InvalidSearchQueryException expected) {
		}
	}

}
