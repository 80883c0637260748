/*
 * Binds the generic entity DAO base to AbstractFile with Long keys, and gives callers the
 * Spring-managed AbstractFileDAO bean through getInstance instead of a new object.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.dao.AbstractFileDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseAbstractFileDAO extends BaseAbstractEntityDAO<AbstractFile, Long> {

	public static AbstractFileDAO getInstance() {
		// Spring's getBean by type fails unless the context holds exactly one matching bean.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(AbstractFileDAO.class);
	}

	public Class<AbstractFile> getReferenceClass() {
		return AbstractFile.class;
	}

	@Override
	public Long getId(AbstractFile object) {
		// The key is read straight from the entity, so an object whose id was never set yields
		// null.
		return object.getId();
	}

}
