/*
 * Runs search queries end to end on a database whose tables Hibernate creates. JSON is read into a
 * SearchQueryDTO and converted with the SearchItemFields context. ItemDAO.search runs the result,
 * and the paged list is flattened into a comma-separated string of item names. setUp builds the
 * Spring context once for the class and stores two owners and five items. tearDown releases any
 * session bound to the thread, clears the paged-list session provider and closes the context, so
 * the fixed data lets each test compare exact names in order.
 */
package ir.galnemex.commons.persistence.hibernate.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.SearchQueryDTO;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.search.criterion.SimpleCustomRestriction;
import ir.galnemex.commons.paged_list.hibernate.HibernatePagedListFactory;
import ir.galnemex.commons.paged_list.util.PagedListUtil;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.persistence.base.HibernateSessionManager;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.NotImplementedException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Search queries sent as JSON, converted and run by a DAO on PostgreSQL (127.0.0.1:5432, database
 * test); the tables are created and dropped by Hibernate.
 */
public class HibernateSearchTest {

	@Entity
	@Table(name = "t002_search_owner")
	public static class Owner {
		@Id
		public Long id;
		public String name;
	}

	@Entity
	@Table(name = "t002_search_item")
	public static class Item {
		@Id
		public Long id;
		public String name;
		public int rank;
		@ManyToOne
		public Owner owner;
	}

	/**
	 * The DAO under test; the base class needs only the entity class and how to read an entity's
	 * id.
	 */
	public static class ItemDAO extends BaseAbstractEntityDAO<Item, Long> {
		@Override
		protected Class<Item> getReferenceClass() {
			return Item.class;
		}

		@Override
		protected Long getId(Item obj) {
			return obj.id;
		}
	}

	private static GenericXmlApplicationContext context;
	private static ItemDAO dao;

	@BeforeClass
	public static void setUp() {
		context = new GenericXmlApplicationContext("classpath:ir/galnemex/commons/persistence/hibernate/search/search-test-context.xml");
		dao = context.getBean(ItemDAO.class);
		// The fixture is written in its own session and committed before any test runs, apart from
		// whatever session the DAO uses.
		Session s = context.getBean(HibernateSessionManager.class).createNewSeparateSession();
		s.beginTransaction();
		// Owners are saved first so that the items saved below refer to persistent owners.
		Owner alice = owner(s, 1, "alice"), bob = owner(s, 2, "bob");
		// Each row is name, rank, owner, and ids 1 to 5 follow this order. Item 'bob' is the only
		// one whose name equals its owner's name, which the eqProp case relies on.
		Object[][] items = { { "apple", 0, alice }, { "banana", 1, alice }, { "cherry", 2, alice }, { "bob", 1, bob }, { "grape", 2, bob } };
		for (int i = 0; i < items.length; i++) {
			Item item = new Item();
			item.id = i + 1L;
			item.name = (String) items[i][0];
			// Unboxes the Integer held in the Object row, so each row's second value must be an
			// int.
			item.rank = (Integer) items[i][1];
			item.owner = (Owner) items[i][2];
			s.save(item);
		}
		s.getTransaction().commit();
		s.close();
	}

	private static Owner owner(Session s, long id, String name) {
		Owner owner = new Owner();
		owner.id = id;
		owner.name = name;
		s.save(owner);
		return owner;
	}

	@AfterClass
	public static void tearDown() {
		SessionFactory sf = context.getBean(SessionFactory.class);
		// Searches may leave a session bound to this thread; it is unbound and closed before the
		// context shuts down.
		if (TransactionSynchronizationManager.hasResource(sf))
			((SessionHolder) TransactionSynchronizationManager.unbindResource(sf)).getSession().close();
		// The paged-list factory keeps its session provider in a static setter; it is cleared so
		// nothing after this class gets a provider from a closed context.
		HibernatePagedListFactory.setSessionProvider(null);
		context.close();
	}

	private static String search(String json) throws Exception {
		SearchQueryDTO dto = ObjectMapperProvider.getObjectMapper().readValue(json.replace('\'', '"'), SearchQueryDTO.class);
		StringBuilder sb = new StringBuilder();
		// getFullList pulls every page of the result, so the string covers all matches in the
		// order the query sets.
		for (Item item : PagedListUtil.getFullList(dao.search(SearchQueryConverter.convert(dto, new SearchItemFields()))))
			sb.append(sb.length() == 0 ? "" : ",").append(item.name);
		return sb.toString();
	}

	@Test
	public void searchQueryDtoFindsTheMatchingEntitiesInOrder() throws Exception {
		// Owner alice and rank >= 1 leave banana (1) and cherry (2). Ordering by name with 'des'
		// puts cherry first, giving 'cherry,banana'.
		assertEquals("cherry,banana", search("{'restrictions': [{'type': 'eq', 'field': 'owner.name', 'value': 'alice'},"
				+ " {'type': 'ge', 'field': 'rank', 'value': 1}], 'orders': [{'field': 'name', 'dir': 'des'}]}"));
	}

	@Test
	public void eachRestrictionTypeBecomesItsCriterion() throws Exception {
		// Closes the restrictions array and orders by name with no 'dir'; the expected results
		// show that this sorts ascending.
		String byName = "], 'orders': [{'field': 'name'}]}";
		// like: case-insensitive, anywhere in the value
		assertEquals("apple,banana,grape", search("{'restrictions': [{'type': 'like', 'field': 'name', 'value': 'A'}" + byName));
		// Ranks 0 and 2 match apple (0), cherry (2) and grape (2).
		assertEquals("apple,cherry,grape", search("{'restrictions': [{'type': 'in', 'field': 'rank', 'collection': [0, 2]}" + byName));
		// betw: both bounds included
		assertEquals("banana,bob,cherry,grape",
				search("{'restrictions': [{'type': 'betw', 'field': 'rank', 'value': 1, 'value2': 2}" + byName));
		// Compares two properties of the same row; only item 'bob', owned by bob, has equal names.
		assertEquals("bob", search("{'restrictions': [{'type': 'eqProp', 'field': 'name', 'field2': 'owner.name'}" + byName));
	}

	@Test
	public void emptyQueryListsAllAndUnknownCriteriaAreRefused() throws Exception {
		// A null query applies no criteria, so all five rows are counted.
		assertEquals(5, dao.search(null).getTotalSize());
		SearchQuery custom = new SearchQuery();
		// The DAO refuses a SimpleCustomRestriction with IllegalStateException.
		custom.addToCriteria(new SimpleCustomRestriction());
		try {
			dao.search(custom);
			fail();
		} catch (IllegalStateException expected) {
		}
		SearchQuery unknown = new SearchQuery();
		// This anonymous subclass matches no criterion type the DAO handles, so the search throws
		// NotImplementedException.
		unknown.addToCriteria(new SearchCriterion() {
		});
		try {
			dao.search(unknown);
			fail();
		} catch (NotImplementedException expected) {
		}
	}

}
