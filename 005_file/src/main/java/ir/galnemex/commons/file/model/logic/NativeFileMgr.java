/*
 * Lists native files page by page and stores a new native file built from a name, content type and
 * raw bytes.
 */
package ir.galnemex.commons.file.model.logic;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.base.BaseNativeFileMgr;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.spring.tx.ReadTransactional;

public class NativeFileMgr extends BaseNativeFileMgr {
	@ReadTransactional
	public PagedList<NativeFile> list_paged() {
		PagedList<NativeFile> result = getDAO().list_paged();
		return result;
	}
	
	public AbstractFile addFile(String contentType, String name, byte[] contentByteArray) {
		AbstractFile file = new NativeFile();
		// The file is saved through the AbstractFileMgr singleton rather than this manager. The
		// same instance is returned after add, with whatever state add gave it.
		file.setData(name, contentType, contentByteArray);
		AbstractFileMgr.getInstance().add(file);
		return file;
	}
}
