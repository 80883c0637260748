package ir.galnemex.commons.persistence.hibernate.interception;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * An entity implementing this interface will have its custom {@link
 * #onSave(java.io.Serializable, Object[], String[], org.hibernate.type.Type[])} method invoked before hibernate saves
 * it. (The call-back order is as it is defined in {@link org.hibernate.Interceptor}'s {@link
 * org.hibernate.Interceptor#onSave(Object, java.io.Serializable, Object[], String[], org.hibernate.type.Type[])}
 * method.)
 *
 * @see FlushIntercepted
 * @see PersistenceEventInterceptor
 * @see org.hibernate.Interceptor#onSave(Object, java.io.Serializable, Object[], String[], org.hibernate.type.Type[])
 * @see org.hibernate.Interceptor
 */
public interface SaveIntercepted {
    /**
     * Gets called before hibernate saves this entity.
     *
     * @param id
     *            the identifier of the entity being saved.
     * @param state
     *            an array of the property values of the entity.
     * @param propertyNames
     *            an array of the names of the properties.
     * @param types
     *            an array of {@link org.hibernate.type.Type} objects.
     * @return true if the method modified the <em>state</em> array.
     */
    public boolean onSave
    (
            Serializable id,
            Object[] state,
            String[] propertyNames,
            Type[] types
    );
}
