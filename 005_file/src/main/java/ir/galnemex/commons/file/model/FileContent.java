/*
 * Abstract content entity whose subclasses hold a file's bytes behind getData and setData. Its
 * save and flush hooks do nothing and return false.
 */
package ir.galnemex.commons.file.model;

import ir.galnemex.commons.file.model.base.BaseFileContent;
import ir.galnemex.commons.persistence.hibernate.interception.SaveOrFlushIntercepted;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * FileContent class.
 */
public abstract class FileContent extends BaseFileContent implements SaveOrFlushIntercepted {

    private static final long serialVersionUID = 1L;

    /**
     * Subclasses override these hooks to act while the entity is saved or flushed, as the
     * file-system subclass does to write its bytes.
     */
    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        return false;
    }

    @Override
    public boolean onFlush(Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
        return false;
    }

    public abstract byte[] getData();

    public abstract void setData(byte[] data);
}
