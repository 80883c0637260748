/*
 * Maintains the topic tree: creating, renaming, moving, soft-deleting and copying topics, plus
 * size reports over the visible tree. Writes go through the DAO on the parent topic, whose
 * children list holds the child. Deletion never removes rows: it flags a whole subtree as deleted
 * and moves it behind the live siblings, which the index handling in update depends on. Renames
 * and deletions are reported to the synced-topic manager, after the tree change, with the parent
 * uid.
 */
package ir.galnemex.commons.cm.aspect.topic.model.logic;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.dto.UI_MetadataDTO;
import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.base.BaseTopicMgr;
import ir.galnemex.commons.cm.aspect.topic.model.dao.TopicDAO;
import ir.galnemex.commons.model.EntityModificationException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.WriteTransactional;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class TopicMgr extends BaseTopicMgr
{
	private static final String LOST_TOPIC_NAME = "lost";
	// ------------------------------ FIELDS ------------------------------
	protected static final Logger logger = Logger.getLogger(TopicMgr.class);
	
	/*
	 * DAOS
	 */
	@Autowired
	private TopicDAO dao;
	
	// -------------------------- OTHER METHODS --------------------------
	
	public Topic getRoot()
	{
		return dao.getRoot();
	}
	
	/**
	 * An unknown uid gives 404; without access to deleted topics, a deleted topic also gives 404
	 * and only its visible children are returned.
	 */
	public List<Topic> getChildrenByExtuid(String uid, boolean hasAccessToDeletedTopics)
	{
		Topic topic = getByExtuid(uid);
		if(topic == null) throw ResponseException.createWithStatus_NotFound();
		if(hasAccessToDeletedTopics) return topic.getCreatedChildren();
		else
		{
			if(topic.isDeleted()) throw ResponseException.createWithStatus_NotFound();
			else return topic.getVisibleCreatedChildren();
		}
	}
	
	/**
	 * Compares against all created children, including deleted ones; the node with theNodeUid is
	 * skipped so that keeping its own name on update is not a duplicate.
	 */
	private void checkSameBrotherName(String theNodeUid, String name, Topic parentTopic)
	{
		for(Topic brother : parentTopic.getCreatedChildren())
		{
			if(theNodeUid != null && theNodeUid.equals(brother.getExtuid())) continue;
			if(name.equals(brother.getName()))
				throw new ResponseException(Response.status(Response.Status.BAD_REQUEST).entity(UI_MetadataDTO.createWith_i18n("cm.topic.duplicate.error", UI_MetadataDTO.MessageDTO.MessageType.ERROR,
						getMessageTranslator())).build());
		}
	}
	
	@WriteTransactional
	public Topic add(String parentUid, String name, int secretLevel)
	{
		if(StringUtils.isBlank(name)) throw ResponseException.createWithStatus_BadRequest("The name is null");
		Topic topic = createNew();
		topic.setName(name);
		topic.setSecretLevel(secretLevel);
		
		// if the parent doesn't exist, the topic is added to the root
		Topic parentTopic = dao.getByExtuid(parentUid);
		if(parentTopic == null) parentTopic = dao.getRoot();
		
		// A null uid is passed because the new topic is not yet among the children.
		checkSameBrotherName(null, name, parentTopic);
		
		topic.setParent(parentTopic);
		parentTopic.addToChildren(topic);
		// Only the parent is saved; the new topic is reached through its children list.
		dao.saveOrUpdate(parentTopic);
		return topic;
	}
	
	@Override
	protected void checkAndDelete(Topic obj) throws EntityModificationException
	{
		super.checkAndDelete(obj);
	}
	
	@WriteTransactional
	public void update(String uid, String name, String parentTopicUid, int indexInParent, int secretLevel) throws EntityObjectNotFoundException
	{
		Topic topic = dao.getExistingByExtuid(uid);
		
		String oldName = topic.getName();
		
		Topic oldParent = topic.getParent();
		// A blank parent uid keeps the topic under its current parent.
		if(!StringUtils.isNotBlank(parentTopicUid)) parentTopicUid = oldParent.getExtuid();
		Topic newParent = dao.getExistingByExtuid(parentTopicUid);
		
		// A blank name keeps the current name.
		if(!StringUtils.isNoneBlank(name)) name = topic.getName();
		checkSameBrotherName(uid, name, newParent);
		topic.setName(name);
		topic.setSecretLevel(secretLevel);
		// Runs after the name check and before any reordering, so a cycle is refused before the
		// children list changes.
		validateParent(topic, newParent);
		List<Topic> parentChildren = newParent.getCreatedChildren();
		// indexInParent is 1-based and must not exceed the child count; 0 or a larger value leaves
		// the order untouched.
		if(parentChildren.size() >= indexInParent && indexInParent > 0)
		{
			// required to fix the index.
			boolean hasDeletedTopicAtEnd = false;
			int indexOfFirstDeleted = 0;
			// When the loop ends, the variable holds the index of the first deleted child. Example:
			// for [A, B(deleted), C(deleted)] it is 1, so indexInParent 2 is refused and
			// indexInParent 1 moves the topic to position 0.
			for(int i = 0; i < parentChildren.size(); i++)
			{
				if(parentChildren.get(i).isDeleted())
				{
					hasDeletedTopicAtEnd = true;
					indexOfFirstDeleted = i;
					break;
				}
			}
			if(hasDeletedTopicAtEnd && indexInParent > indexOfFirstDeleted)
				logger.warn("Bad indexInParent, want to move topic to after deleted, uid " + uid + ", name " + name);
			else
			{
				parentChildren.remove(topic);
				parentChildren.add(indexInParent - 1, topic);
			}
		}
		// Only a real move changes the parent link.
		if(!oldParent.equals(newParent))
		{
			topic.setParent(newParent);
			newParent.addToChildren(topic);
		}
		// The new parent is written once, carrying both the reordering and an added child.
		getDAO().update(newParent);
		// Called with the new parent's uid and both names even when the name did not change.
		SyncTopicMgr.getInstance().changeAfterMembersEdited(parentTopicUid, oldName, name);
	}
	
	/**
	 * Walks from the proposed parent up to the root; for example, moving A under its grandchild C
	 * visits C, then B, then A, and throws on A. Moving a topic under itself fails at the first
	 * step.
	 */
	private void validateParent(Topic topic, Topic parentTopic)
	{
		// What we don't want is to create a cycle in the tree.
		String extuid = topic.getExtuid();
		Topic t = parentTopic;
		while(t != null)
		{
			if(extuid.equals(t.getExtuid())) throw ResponseException.createWithStatus_BadRequest("The parent is a child of the topic or itself.");
			t = t.getParent();
		}
	}
	
	/**
	 * Copies only the name, deleted flag and secret level; parent, children and uid are left as
	 * created.
	 */
	public void copyInfo(Topic source, Topic dest)
	{
		dest.setName(source.getName());
		dest.setDeleted(source.isDeleted());
		dest.setSecretLevel(source.getSecretLevel());
	}
	
	/**
	 * Gives the copy fresh copies of the direct children only; grandchildren are not copied and
	 * nothing is saved.
	 */
	public Topic createOneLevelCopy(Topic source)
	{
		Topic newTopic = createNew();
		copyInfo(source, newTopic);
		for(Topic sourceChildTopic : source.getCreatedChildren())
		{
			Topic newChildTopic = createNew();
			copyInfo(sourceChildTopic, newChildTopic);
			newChildTopic.setParent(newTopic);
			newTopic.getCreatedChildren().add(newChildTopic);
		}
		return newTopic;
	}
	
	/**
	 * Recurses over all created children, deleted ones included, building an unsaved copy of the
	 * whole subtree.
	 */
	public Topic clone(Topic source)
	{
		Topic newTopic = createNew();
		copyInfo(source, newTopic);
		for(Topic sourceChildTopic : source.getCreatedChildren())
		{
			Topic newChildTopic = clone(sourceChildTopic);
			newChildTopic.setParent(newTopic);
			newTopic.getCreatedChildren().add(newChildTopic);
		}
		return newTopic;
	}
	
	/**
	 * Children are flagged and moved before their parent, so every deleted child ends up behind
	 * its live siblings.
	 */
	public void setAsDeleted(Topic obj)
	{
		obj.setDeleted(true);
		// a copy: moveTopicToLastInParent reorders the children while they are walked
		for(Topic child : new ArrayList<Topic>(obj.getCreatedChildren()))
		{
			setAsDeleted(child);
		}
		update(obj);
		moveTopicToLastInParent(obj);
	}
	
	private void moveTopicToLastInParent(Topic topic)
	{
		// The root, or a topic whose parent has no uid, has nowhere to move.
		if(topic.getParent() == null || topic.getParent().getExtuid() == null)
			return;
		// Reloads the parent by uid and matches children by uid rather than by object identity.
		Topic parent = TopicMgr.getInstance().getByExtuid(topic.getParent().getExtuid());
		for(int i = 0; i < parent.getCreatedChildren().size(); i++)
		{
			if(parent.getCreatedChildren().get(i).getExtuid().equals(topic.getExtuid()))
			{
				parent.getCreatedChildren().remove(i);
				parent.getCreatedChildren().add(topic);
				TopicMgr.getInstance().update(parent);
				return;
			}
		}
	}
	
	@WriteTransactional
	public Topic delete(String uid) throws EntityModificationException, EntityObjectNotFoundException
	{
		String parentUid;
		String name;
		Topic toDeleteTopic;
		
		// Name and parent uid are read before the subtree is flagged, to feed the sync
		// notification.
		toDeleteTopic = getByExtuid(uid);
		parentUid = toDeleteTopic.getParent().getExtuid();
		name = toDeleteTopic.getName();
		
		setAsDeleted(toDeleteTopic);
		SyncTopicMgr.getInstance().changeAfterMembersDelited(parentUid, name);
		return toDeleteTopic;
	}
	
	public List<Topic> searchByQuery(String query)
	{
		return dao.seachByQuery(query);
	}
	
	@WriteTransactional
	public Topic getOrCreateLostTopic()
	{
		Topic root = getDAO().getRoot();
		// Searches only the root's direct children, deleted ones included, for the name "lost", so
		// a deleted "lost" topic is returned rather than recreated.
		for(Topic topic : root.getCreatedChildren())
		{
			if(LOST_TOPIC_NAME.equals(topic.getName())) // We had already created the topic.
				return topic;
		}
		// We will create the topic.
		Topic lostTopic = createNew();
		lostTopic.setDeleted(false);
		lostTopic.setName(LOST_TOPIC_NAME);
		lostTopic.setSecretLevel(1);
		root.addToChildren(lostTopic);
		lostTopic.setParent(root);
		// Saving the root stores the new child through its children list.
		getDAO().save(root);
		return lostTopic;
	}
	
	/**
	 * The size counts the node itself plus all visible descendants; for a root with two visible
	 * leaf children, each leaf maps to 1 and the root to 3. Entries are added children first, so
	 * the root comes last.
	 */
	public int createReportForSubtree(Topic subtreeRoot, Map<Topic, Integer> result)
	{
		int subtreeSize = 1;
		for(Topic childTopic : subtreeRoot.getVisibleCreatedChildren())
		{
			subtreeSize += createReportForSubtree(childTopic, result);
		}
		result.put(subtreeRoot, subtreeSize);
		return subtreeSize;
	}
	
	public Map<Topic, Integer> getSubtreeSizeReport()
	{
		Topic root = getDAO().getRoot();
		LinkedHashMap<Topic, Integer> result = new LinkedHashMap<Topic, Integer>();
		createReportForSubtree(root, result);
		return result;
	}
	
	public int getHeight()
	{
		// The root's depth plus one; the meaning of depth comes from the Topic class.
		return getRoot().getDepth() + 1;
	}

	private MessageTranslator getMessageTranslator()
	{
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(MessageTranslator.class);
	}
}
