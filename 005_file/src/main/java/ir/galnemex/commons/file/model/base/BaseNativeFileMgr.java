/*
 * Manager base for NativeFile: each instance fetches the NativeFileDAO bean during construction
 * and serves it from getDAO, while getInstance resolves the NativeFileMgr bean from the Spring
 * context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.dao.NativeFileDAO;
import ir.galnemex.commons.file.model.logic.NativeFileMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseNativeFileMgr extends BaseAbstractEntityMgr<NativeFile, Long> {

	/**
	 * The field is set once the superclass constructor returns, so the context must already be
	 * initialized before any manager is built.
	 */
	private NativeFileDAO nativeFileDAO = NativeFileDAO.getInstance();

	@Override
	protected NativeFileDAO getDAO() {
		return this.nativeFileDAO;
	}

	protected BaseNativeFileMgr() {
		super();
	}

	public static NativeFileMgr getInstance() {
		// The result is the concrete NativeFileMgr bean, not an instance of this abstract class.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(NativeFileMgr.class);
	}

}
