/*
 * Manager base for AbstractFile: each instance looks up the AbstractFileDAO bean while it is being
 * built and hands it out through getDAO, while getInstance returns the AbstractFileMgr bean from
 * the Spring context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.dao.AbstractFileDAO;
import ir.galnemex.commons.file.model.logic.AbstractFileMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseAbstractFileMgr extends BaseAbstractEntityMgr<AbstractFile, Long> {

	/**
	 * This initializer runs after super() returns, so the Spring context must already be ready
	 * when a manager is built, and code in the superclass constructor would still see null here.
	 */
	private AbstractFileDAO abstractFileDAO = AbstractFileDAO.getInstance();

	@Override
	protected AbstractFileDAO getDAO() {
		return this.abstractFileDAO;
	}

	protected BaseAbstractFileMgr() {
		super();
	}

	public static AbstractFileMgr getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(AbstractFileMgr.class);
	}

}
