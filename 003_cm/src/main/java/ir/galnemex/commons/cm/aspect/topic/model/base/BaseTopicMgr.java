/*
 * Topic manager base that binds the generic entity manager to the topic DAO and runs extuid
 * lookups in a read-only transaction.
 */
package ir.galnemex.commons.cm.aspect.topic.model.base;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.dao.TopicDAO;
import ir.galnemex.commons.cm.aspect.topic.model.logic.TopicMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.ReadTransactional;

public abstract class BaseTopicMgr extends BaseAbstractEntityMgr<Topic, Long> {

	/**
	 * Resolved from the application context when the manager is constructed, so the context must
	 * already be initialized and hold a TopicDAO bean at that point.
	 */
	private TopicDAO topicDAO = TopicDAO.getInstance();

	@Override
	protected TopicDAO getDAO() {
		return this.topicDAO;
	}

	protected BaseTopicMgr() {
		super();
	}

	public static TopicMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(TopicMgr.class);
	}

	/**
	 * <b>READ-ONLY</b> transaction.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	@ReadTransactional
	public Topic getByExtuid(String extuid) {
		return this.getDAO().getByExtuid(extuid);
	}

}
