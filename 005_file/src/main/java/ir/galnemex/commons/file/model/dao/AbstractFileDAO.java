/*
 * Looks up a single file record by its hash code string through a Hibernate criteria query.
 */
package ir.galnemex.commons.file.model.dao;

import ir.galnemex.commons.file.model.base.BaseAbstractFileDAO;

import org.hibernate.criterion.Restrictions;

public class AbstractFileDAO extends BaseAbstractFileDAO {
	public ir.galnemex.commons.file.model.AbstractFile getByHashCodeString(java.lang.String hashCodeString) {
		// uniqueResult gives null when no row matches and throws when more than one row matches
		// the hash code.
		final ir.galnemex.commons.file.model.AbstractFile entity = (ir.galnemex.commons.file.model.AbstractFile) createCriteria()
				.add(Restrictions.eq("hashCodeString", hashCodeString)).uniqueResult();
		return entity;
	}
}
