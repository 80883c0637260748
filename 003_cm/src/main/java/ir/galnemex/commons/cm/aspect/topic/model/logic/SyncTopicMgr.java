/*
 * Exposes synced-topic operations as a Spring bean that forwards every call unchanged to the
 * injected DAO. The static accessor lets code that is not injected reach the bean. Topic editing
 * and deletion code calls the two change notifications after a topic under a parent is renamed or
 * removed.
 */
package ir.galnemex.commons.cm.aspect.topic.model.logic;

import ir.galnemex.commons.cm.aspect.topic.api.dto.SyncTopic;
import ir.galnemex.commons.cm.aspect.topic.model.dao.SyncTopicDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SyncTopicMgr {
	
	/*
     * DAOs
     */
    @Autowired
    protected SyncTopicDAO syncTopicDAO;

    /*
     * Instance
     */
    
    public static SyncTopicMgr getInstance() {
        // Requires the application context to be initialized; each call looks up the bean again.
        return ApplicationContextProvider.getInitializedApplicationContext().getBean(SyncTopicMgr.class);
    }
    
	public String add(SyncTopic syncTopic){
		return syncTopicDAO.add(syncTopic);
	}
	
	public void edit(SyncTopic syncTopicEdited, String syncId){
		syncTopicDAO.edit(syncTopicEdited, syncId);
	}
	
	public List<SyncTopic> getList(int pageNum, int pageSize){
		return syncTopicDAO.getList(pageNum, pageSize);
	}
	
	public SyncTopic get(String syncId){
		return syncTopicDAO.get(syncId);
	}
	
	public void delete(String syncId){
		syncTopicDAO.delete(syncId);
	}
	public void syncAllTopic() throws Exception{
		syncTopicDAO.syncAllTopic();
	}

	/**
	 * Receives the parent topic uid together with the name before and after the edit, so the DAO
	 * can find the entry by its old name.
	 */
	public void changeAfterMembersEdited(String TopicUid,String oldName, String newName) {
		syncTopicDAO.changeAfterMembersEdited(TopicUid, oldName, newName);
	}

	/**
	 * Receives the parent topic uid and the name of the removed member.
	 */
	public void changeAfterMembersDelited(String topicUid, String name) {
		syncTopicDAO.changeAfterMembersDelited(topicUid , name);
	}
}
