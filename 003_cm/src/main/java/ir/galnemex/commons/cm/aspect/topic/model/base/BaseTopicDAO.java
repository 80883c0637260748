/*
 * Topic data-access base that binds the generic entity DAO to Topic with Long ids and looks topics
 * up by their unique extuid. On initialize, a new topic gets a generated extuid and secret level 1
 * after the generic initialization.
 */
package ir.galnemex.commons.cm.aspect.topic.model.base;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.dao.TopicDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseTopicDAO extends BaseAbstractEntityDAO<Topic, Long> {

	public static TopicDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(TopicDAO.class);
	}

	public Class<Topic> getReferenceClass() {
		return Topic.class;
	}

	@Override
	public Long getId(Topic topic) {
		return topic.getId();
	}

	@Override
	public Topic getByExtuid(String extuid) {
		return getByUniqueProp("extuid", extuid);
	}

	@Override
	public void initialize(Topic topic) {
		super.initialize(topic);
		topic.setExtuid(generateUid());
		topic.setSecretLevel(1);
	}
}
