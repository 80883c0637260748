/*
 * Manager base for FileContent that looks up the FileContentDAO bean once per instance at
 * construction and returns it from getDAO, while getInstance resolves the FileContentMgr bean from
 * the Spring context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.FileContent;
import ir.galnemex.commons.file.model.dao.FileContentDAO;
import ir.galnemex.commons.file.model.logic.FileContentMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseFileContentMgr extends BaseAbstractEntityMgr<FileContent, Long> {

	/**
	 * The field is set only after super() completes, so the context must already be initialized
	 * when the manager is built.
	 */
	private FileContentDAO fileContentDAO = FileContentDAO.getInstance();

	@Override
	protected FileContentDAO getDAO() {
		return this.fileContentDAO;
	}

	protected BaseFileContentMgr() {
		super();
	}

	public static FileContentMgr getInstance() {
		// The lookup targets the concrete FileContentMgr type, not this abstract base.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(FileContentMgr.class);
	}

}
