/*
 * Integration test of the detached-criteria paged list against a real database. setUp builds a
 * SessionFactory for the two annotated entities, saves two owners and six items in one committed
 * transaction, and installs a provider that hands out the one open session as the factory default.
 * The test then checks that order precedence holds, that repeated order keys are dropped, and that
 * a clone is refined apart from its original. tearDown clears the default and closes the session
 * and factory. The create-drop setting makes Hibernate create the tables on start and drop them on
 * close.
 */
package ir.galnemex.commons.paged_list.hibernate;

import static org.junit.Assert.assertEquals;

import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.SimpleOrderEntry;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the paged list on PostgreSQL (127.0.0.1:5432, database test); the tables are created and
 * dropped by Hibernate.
 */
public class HibernateDetachedCriteriaPagedListTest {

	@Entity
	@Table(name = "t008_paged_owner")
	public static class Owner {
		@Id
		public Long id;
		public String name;
	}

	@Entity
	@Table(name = "t008_paged_item")
	public static class Item {
		@Id
		public Long id;
		public String name;
		public int rank;
		@ManyToOne
		public Owner owner;
	}

	private static SessionFactory sessionFactory;
	private static Session session;

	@BeforeClass
	public static void setUp() {
		Configuration cfg = new Configuration().addAnnotatedClass(Owner.class).addAnnotatedClass(Item.class)
				.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver")
				.setProperty("hibernate.connection.url", "jdbc:postgresql://127.0.0.1:5432/test")
				.setProperty("hibernate.connection.username", "postgres")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop");
		sessionFactory = cfg.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build());
		session = sessionFactory.openSession();
		// Saves are committed here so the paged list's own queries see the rows.
		session.beginTransaction();
		Owner alice = owner(1, "alice"), bob = owner(2, "bob");
		String[] names = { "e", "c", "a", "d", "b", "f" };
		for (int i = 0; i < names.length; i++) {
			Item item = new Item();
			item.id = i + 1L;
			item.name = names[i];
			// Ranks cycle 0, 1, 2: e0 c1 a2 d0 b1 f2; the first four items belong to alice.
			item.rank = i % 3;
			item.owner = i < 4 ? alice : bob;
			session.save(item);
		}
		session.getTransaction().commit();
		// Detaches the saved instances so the queries below build their results from database
		// rows.
		session.clear();
		// The test passes a null provider to the factory, which then falls back on this one.
		HibernatePagedListFactory.setSessionProvider(new SingleSessionProvider());
	}

	private static Owner owner(long id, String name) {
		Owner owner = new Owner();
		owner.id = id;
		owner.name = name;
		session.save(owner);
		return owner;
	}

	@AfterClass
	public static void tearDown() {
		// Clears the static default so later code does not get a provider whose session is closed.
		HibernatePagedListFactory.setSessionProvider(null);
		if (session != null)
			session.close();
		if (sessionFactory != null)
			sessionFactory.close();
	}

	private static String names(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item item : items)
			sb.append(item.name);
		return sb.toString();
	}

	@Test
	public void firstOrderTakesPrecedenceAndAClonedListIsRefinedApart() {
		HibernateDetachedCriteriaPagedList<Item> list = HibernatePagedListFactory.createDCrit_forClass(Item.class, null);
		list.addOrder_last(new SimpleOrderEntry("name", OrderDirection.ASCENDING));
		// Now rank descending leads and name ascending breaks ties: rank 2 gives a,f, rank 1 gives
		// b,c, rank 0 gives d,e, hence afbcde.
		list.addOrder_first("rank", OrderDirection.DESCENDING);
		// ranks: e0 c1 a2 d0 b1 f2, so rank descending then name ascending
		assertEquals("afbcde", names(list.getItems(0, 6)));
		// a repeated key added last is dropped
		list.addOrder_last(new SimpleOrderEntry("rank", OrderDirection.ASCENDING));
		assertEquals(2, list.getOrderEntries().size());

		// Only a and f have rank 2, so the clone counts 2 while the original, without the
		// restriction, still counts all 6.
		HibernateDetachedCriteriaPagedList<Item> clone = list.clone().add(Restrictions.ge("rank", 2));
		assertEquals(2, clone.getTotalSize());
		assertEquals(6, list.getTotalSize());
	}

	/** Hands every paged list the one session opened by the test. */
	private static class SingleSessionProvider implements HibernateSessionProvider {
		private static final long serialVersionUID = 1L;

		@Override
		public Session createNewSeparateSession() {
			return sessionFactory.openSession();
		}

		@Override
		public Session getCurrentSession() {
			return session;
		}

		@Override
		public void closeSession(Session s) {
			s.close();
		}

		/**
		 * Left empty; the shared session is closed in tearDown.
		 */
		@Override
		public void closeCurrentSession() {
		}

		/**
		 * Every paged list runs on the session opened in setUp.
		 */
		@Override
		public Session provideSession() {
			return session;
		}
	}

}
