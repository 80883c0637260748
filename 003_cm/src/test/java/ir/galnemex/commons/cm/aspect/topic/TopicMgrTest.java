/*
 * Tests TopicMgr's topic tree by adding topics under parents, moving, renaming, reordering and
 * deleting them, then reading the tree back. After each change, a test closes the thread's
 * sessions before it reads, so the reads show what was stored. names() turns a child list into one
 * string that shows both the order and which topics are deleted. assertStatus() expects a call to
 * fail with a ResponseException that carries a given HTTP status.
 */
package ir.galnemex.commons.cm.aspect.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicTreeStatisticsCacheMgr;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The topic tree of commons_cm.TOPICS built through TopicMgr, under the root that the migrations add.
 */
public class TopicMgrTest extends CmTestSupport {

	/**
	 * Builds a string such as "[painting, music(deleted)]" through List.toString, so one equality
	 * check covers the order of the children and the deleted flags.
	 */
	private static String names(List<Topic> topics) {
		List<String> names = new ArrayList<>();
		for (Topic topic : topics)
			names.add(topic.getName() + (topic.isDeleted() ? "(deleted)" : ""));
		return names.toString();
	}

	@Test
	public void treeIsBuiltMovedAndReadBack() throws Exception {
		TopicMgr mgr = TopicMgr.getInstance();
		// A parent that does not exist means the root.
		String science = mgr.add("no-such-uid", "science", 1).getExtuid();
		String physics = mgr.add(science, "physics", 1).getExtuid();
		// Chemistry is the only topic here with 2 as the last argument. It is also the only child
		// that is missing from the visible list checked below.
		String chemistry = mgr.add(science, "chemistry", 2).getExtuid();
		String organic = mgr.add(chemistry, "organic", 1).getExtuid();
		// indexInParent counts from 1.
		mgr.update(chemistry, null, null, 1, 2);
		// Closing the sessions here means the reads below start from a fresh session and see the
		// stored tree, not objects still held by this one.
		BaseAbstractEntityMgr.closeCurrentThreadSessions();

		// Passing true includes hidden topics. Chemistry was moved to index 1, so it now comes
		// before physics, although physics was added first.
		assertEquals("[chemistry, physics]", names(mgr.getChildrenByExtuid(science, true)));
		// Topics above the user's secret level (1) are left out of the visible children.
		assertEquals("[physics]", names(mgr.getChildrenByExtuid(science, false)));
		// The ancestor list runs from the root down to the topic itself, so organic appears as its
		// own last entry.
		assertEquals("[root, science, chemistry, organic]", mgr.getByExtuid(organic).getAncestorsDisplayStrings().toString());
		// The subtree sizes count visible topics only: science and physics.
		assertEquals(2, mgr.getSubtreeSizeReport().get(mgr.getByExtuid(science)).intValue());

		// Moved under physics and renamed, organic leaves chemistry.
		mgr.update(organic, "organic chemistry", physics, 0, 1);
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		// Chemistry has no children after the move, even when hidden ones are counted.
		assertEquals("[]", names(mgr.getChildrenByExtuid(chemistry, true)));
		assertEquals("[organic chemistry]", names(mgr.getChildrenByExtuid(physics, false)));
	}

	@Test
	public void deletedTopicsAreHiddenAndKeptLast() throws Exception {
		TopicMgr mgr = TopicMgr.getInstance();
		// A null parent also puts the topic under the root, the same as the unknown uid in the
		// first test.
		String arts = mgr.add(null, "arts", 1).getExtuid();
		String music = mgr.add(arts, "music", 1).getExtuid();
		String song = mgr.add(music, "song", 1).getExtuid();
		String chord = mgr.add(music, "chord", 2).getExtuid();
		String painting = mgr.add(arts, "painting", 1).getExtuid();

		// Deleting music also marks its children song and chord as deleted, as the two checks
		// after this show.
		mgr.delete(music);
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		assertEquals("[painting]", names(mgr.getChildrenByExtuid(arts, false)));
		assertEquals("[painting, music(deleted)]", names(mgr.getChildrenByExtuid(arts, true)));
		assertTrue(mgr.getByExtuid(song).isDeleted());
		assertTrue(mgr.getByExtuid(chord).isDeleted());
		// A deleted topic's children cannot be listed when deleted topics are excluded. The call
		// is refused with 404 instead of returning an empty list.
		assertStatus(404, () -> mgr.getChildrenByExtuid(music, false));
		// A live topic is not moved among the deleted ones after it.
		String sculpture = mgr.add(arts, "sculpture", 1).getExtuid();
		mgr.delete(sculpture);
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		// Index 2 would place painting after music. The expected order keeps painting ahead of
		// both deleted siblings.
		mgr.update(painting, "painting", arts, 2, 1);
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		assertEquals("[painting, music(deleted), sculpture(deleted)]", names(mgr.getChildrenByExtuid(arts, true)));
		// An unknown uid gives 404 here, even when deleted topics are included. This differs from
		// add, where an unknown parent means the root.
		assertStatus(404, () -> mgr.getChildrenByExtuid("no-such-uid", true));
	}

	@Test
	public void badNamesAndCyclesAreRefused() throws Exception {
		TopicMgr mgr = TopicMgr.getInstance();
		String a = mgr.add(null, "a", 1).getExtuid();
		String b = mgr.add(a, "b", 1).getExtuid();
		mgr.add(a, "c", 1);
		// A blank name is refused with 400.
		assertStatus(400, () -> mgr.add(a, " ", 1));
		// A name already used by a sibling is refused with 400.
		assertStatus(400, () -> mgr.add(a, "b", 1));
		// Renaming b to the name of its sibling c is refused in the same way.
		assertStatus(400, () -> mgr.update(b, "c", null, 0, 1));
		// A topic may not go under one of its children.
		assertStatus(400, () -> mgr.update(a, null, b, 0, 1));
		BaseAbstractEntityMgr.closeCurrentThreadSessions();
		// The refused calls left no trace: a still has exactly b and c, and no blank or second b
		// was added.
		assertEquals("[b, c]", names(mgr.getChildrenByExtuid(a, false)));
		// The parent of a is the root, and the root has no parent. This shows the refused move did
		// not put a under b.
		assertEquals(null, mgr.getByExtuid(a).getParent().getParent());
	}

	@Test
	public void statisticsCountATopicsInstancesOfEveryType() throws Exception {
		String poems = TopicMgr.getInstance().add(null, "poems", 1).getExtuid();
		for (String key : new String[] { "ode", "sonnet" }) {
			EntityType et = EntityTypeMgr.getInstance().createNew();
			et.setKey(key);
			et.setName(key);
			// The schema declares the topicable aspect, so instances of this type can carry the
			// "@topicable" list of topic uids given below.
			et.setRawJsonSchema("{\"properties\": {\"title\": {\"type\": \"string\"}}, \"aspects\": {\"topicable\": {}}}");
			EntityTypeMgr.getInstance().add(et);
			// Each of the two types gets one instance, linked to poems through its "@topicable"
			// list.
			EntityInstanceMgrProvider.getMgr(key).add(new EntityInstance(et, (ObjectNode) JacksonUtils.convertStringToJsonNode(
					"{\"title\": \"t\", \"@topicable\": [\"" + poems + "\"]}")), false);
		}
		TopicTreeStatisticsCacheMgr statistics = ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(TopicTreeStatisticsCacheMgr.class);
		// The cache is rebuilt before it is read, so it counts the two instances just stored.
		statistics.recalculateTopicTreeStatisticCache();
		// One instance of ode plus one of sonnet gives 2.
		assertEquals(2, statistics.getNumberOfEntitiesOfTopic(poems, false));
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so the lambdas can call manager
	 * methods that declare them.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * The AssertionError from fail() is not a ResponseException, so it is not caught here and the
	 * test fails. Any other exception type passes straight through and also fails the test.
	 */
	private static void assertStatus(int status, Call call) throws Exception {
		try {
			call.run();
			fail("no error; expected " + status);
		} catch (ResponseException e) {
			assertEquals(status, e.getResponse().getStatus());
		}
	}
}
