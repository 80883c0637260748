/*
 * Binds the generic entity DAO base to NativeFile with a Long key, and getInstance returns the
 * NativeFileDAO bean from the Spring context.
 */
package ir.galnemex.commons.file.model.base;

import ir.galnemex.commons.file.model.NativeFile;
import ir.galnemex.commons.file.model.dao.NativeFileDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseNativeFileDAO extends BaseAbstractEntityDAO<NativeFile, Long> {

	public static NativeFileDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(NativeFileDAO.class);
	}

	public Class<NativeFile> getReferenceClass() {
		// The fixed NativeFile class is returned regardless of the runtime type.
		return NativeFile.class;
	}

	@Override
	public Long getId(NativeFile object) {
		// The entity's id is passed through unchanged, and it is null while unset.
		return object.getId();
	}

}
