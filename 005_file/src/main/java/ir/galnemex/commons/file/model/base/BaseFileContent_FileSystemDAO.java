/*
 * Specializes the generic entity DAO base for FileContent_FileSystem with Long keys, and exposes
 * the Spring-managed FileContent_FileSystemDAO bean through getInstance.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent_FileSystem;
import ir.galnemex.commons.file.model.dao.FileContent_FileSystemDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseFileContent_FileSystemDAO extends BaseAbstractEntityDAO<FileContent_FileSystem, Long> {

	public static FileContent_FileSystemDAO getInstance() {
		// Lookup by type means the context must hold exactly one FileContent_FileSystemDAO bean,
		// or getBean fails.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(FileContent_FileSystemDAO.class);
	}

	public Class<FileContent_FileSystem> getReferenceClass() {
		return FileContent_FileSystem.class;
	}

	@Override
	public Long getId(FileContent_FileSystem object) {
		// The value is the entity's id as stored, so an unset id comes back as null.
		return object.getId();
	}

}
