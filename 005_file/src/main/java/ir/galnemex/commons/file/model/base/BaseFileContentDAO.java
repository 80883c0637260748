/*
 * Ties the generic entity DAO base to FileContent with a Long key, and getInstance hands out the
 * FileContentDAO bean held by the Spring context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent;
import ir.galnemex.commons.file.model.dao.FileContentDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseFileContentDAO extends BaseAbstractEntityDAO<FileContent, Long> {

	public static FileContentDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(FileContentDAO.class);
	}

	/**
	 * This always returns FileContent.class itself, never the runtime class of the object.
	 */
	public Class<FileContent> getReferenceClass() {
		return FileContent.class;
	}

	@Override
	public Long getId(FileContent object) {
		// The value is the entity's own id, which is null until it has been set.
		return object.getId();
	}

}
