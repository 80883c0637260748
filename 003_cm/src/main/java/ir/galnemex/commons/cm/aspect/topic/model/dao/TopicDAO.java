/*
 * Adds two Hibernate Criteria queries over topics to BaseTopicDAO: one fetches the single
 * parentless root, the other searches by name.
 */
package ir.galnemex.commons.cm.aspect.topic.model.dao;

import ir.galnemex.commons.cm.aspect.topic.model.Topic;
import ir.galnemex.commons.cm.aspect.topic.model.base.BaseTopicDAO;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class TopicDAO extends BaseTopicDAO {

	/**
	 * uniqueResult returns null when no topic lacks a parent and throws when more than one does.
	 */
	public Topic getRoot() {
		Criteria criteria = createCriteria();
		criteria.add(Restrictions.isNull("parent"));
		return (Topic) criteria.uniqueResult();
	}

	/**
	 * Case-insensitive substring match on name among non-deleted topics, so "tic" finds "Topic".
	 */
	public List<Topic> seachByQuery(String query) {
		Criteria criteria = createCriteria();
		criteria.add(Restrictions.eq("deleted", false));
		criteria.add(Restrictions.ilike("name", query, MatchMode.ANYWHERE));
		return criteria.list();
	}

}
