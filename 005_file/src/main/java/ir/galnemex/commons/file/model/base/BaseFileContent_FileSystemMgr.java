/*
 * Manager base for FileContent_FileSystem: construction fetches the FileContent_FileSystemDAO bean
 * into a field that getDAO returns, and getInstance returns the FileContent_FileSystemMgr bean, so
 * both lookups depend on an initialized Spring context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent_FileSystem;
import ir.galnemex.commons.file.model.dao.FileContent_FileSystemDAO;
import ir.galnemex.commons.file.model.logic.FileContent_FileSystemMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseFileContent_FileSystemMgr extends BaseAbstractEntityMgr<FileContent_FileSystem, Long> {

	/**
	 * This is assigned after the superclass constructor has run, so calling getDAO from that
	 * constructor would return null.
	 */
	private FileContent_FileSystemDAO fileContent_FileSystemDAO = FileContent_FileSystemDAO.getInstance();

	@Override
	protected FileContent_FileSystemDAO getDAO() {
		return this.fileContent_FileSystemDAO;
	}

	protected BaseFileContent_FileSystemMgr() {
		super();
	}

	public static FileContent_FileSystemMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(FileContent_FileSystemMgr.class);
	}

}
