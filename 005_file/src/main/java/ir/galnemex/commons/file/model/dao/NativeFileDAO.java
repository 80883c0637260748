/*
 * Queries native file records, either as an id-sorted paged list or as one random pick among
 * records with a given content type.
 */
package ir.galnemex.commons.file.model.dao;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.base.BaseNativeFileDAO;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.paged_list.hibernate.HibernateDetachedCriteriaPagedList;
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class NativeFileDAO extends BaseNativeFileDAO {
	public PagedList<NativeFile> list_paged() {
		HibernateDetachedCriteriaPagedList<NativeFile> crit = createDetachedCriteriaPagedList();
		// Sorting on the unique id keeps paging stable across requests.
		crit.addOrder_first("id", OrderDirection.ASCENDING);
		return crit;
	}

	public AbstractFile getRandomByContentType(String contentType) {
		// At most 20 matching rows are fetched with no ordering, so the random pick is drawn only
		// from whichever 20 the database returns first.
		Criteria criteria = createCriteria().add(Restrictions.eq("contentType", contentType)).setMaxResults(20);
		@SuppressWarnings("unchecked")
		List<AbstractFile> list = criteria.list();
		return CollectionsUtil.getRandom(list);
	}
}
