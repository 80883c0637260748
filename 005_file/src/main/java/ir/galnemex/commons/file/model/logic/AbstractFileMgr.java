/*
 * File manager that creates new file instances and looks files up by hash code string inside a
 * read transaction.
 */
package ir.galnemex.commons.file.model.logic;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.base.BaseAbstractFileMgr;
import ir.galnemex.commons.spring.tx.ReadTransactional;

public class AbstractFileMgr extends BaseAbstractFileMgr {
	/**
	 * Bytes in one kilobyte, in the binary 1024 sense.
	 */
	public static final long KILO_BYTES = 1024;

	public AbstractFile getNewFileInstance() {
		// A new file is created as a NativeFile, the concrete AbstractFile type used here.
		return new NativeFile();
	}
	
	@ReadTransactional
	public AbstractFile getByHashCodeString(java.lang.String hashCodeString) {
		AbstractFile file = getDAO().getByHashCodeString(hashCodeString);
		return file;
	}
}
