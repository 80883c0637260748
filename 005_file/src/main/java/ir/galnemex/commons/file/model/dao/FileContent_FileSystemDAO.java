/*
 * Gives a paged list of file-system content records, built on the inherited detached-criteria
 * paged list and sorted by id ascending.
 */
package ir.galnemex.commons.file.model.dao;

import ir.galnemex.commons.file.model.base.BaseFileContent_FileSystemDAO;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.paged_list.hibernate.HibernateDetachedCriteriaPagedList;

public class FileContent_FileSystemDAO extends BaseFileContent_FileSystemDAO {
	public PagedList<ir.galnemex.commons.file.model.FileContent_FileSystem> findAll_paged_sorted() {
		final HibernateDetachedCriteriaPagedList<ir.galnemex.commons.file.model.FileContent_FileSystem> crit = createDetachedCriteriaPagedList();
		// Sorting on the unique id keeps the row order fixed, so consecutive pages neither overlap
		// nor skip rows.
		crit.addOrder_first("id", OrderDirection.ASCENDING);
		return crit;
	}
}
