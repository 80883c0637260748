package ir.galnemex.commons.persistence.hibernate.interception;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * An entity implementing this interface will have its custom {@link
 * #onFlush(java.io.Serializable, Object[], Object[], String[], org.hibernate.type.Type[])} method invoked before
 * hibernate flushes it. (The call-back order is as it is defined in {@link org.hibernate.Interceptor}'s {@link
 * org.hibernate.Interceptor#onFlushDirty(Object, java.io.Serializable, Object[], Object[], String[],
 * org.hibernate.type.Type[])} method.)
 *
 * @see SaveIntercepted
 * @see PersistenceEventInterceptor
 * @see org.hibernate.Interceptor#onFlushDirty(Object, java.io.Serializable, Object[], Object[], String[],
 * org.hibernate.type.Type[])
 * @see org.hibernate.Interceptor
 */
public interface FlushIntercepted {
    /**
     * Gets called before hibernate flushes this entity.
     *
     * @param id
     *            the identifier of the entity being flushed.
     * @param currentState
     *            an array of the property values after the modification.
     * @param previousState
     *            an array of the property values before the modification.
     * @param propertyNames
     *            an array of the names of the properties.
     * @param types
     *            an array of {@link org.hibernate.type.Type} objects.
     * @return true if the method modified the <em>currentState</em> array.
     */
    public boolean onFlush
    (
            Serializable id,
            Object[] currentState,
            Object[] previousState,
            String[] propertyNames,
            Type[] types
    );
}
