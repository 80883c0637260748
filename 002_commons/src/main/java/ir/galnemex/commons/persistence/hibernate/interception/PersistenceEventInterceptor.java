/*
 * Hibernate interceptor that passes save events and dirty-flush events to entities that opt in
 * through SaveIntercepted or FlushIntercepted, so they can edit the state arrays before Hibernate
 * writes them. Each callback asks the entity first and then the empty base behaviour, and returns
 * true when either reports a change, which tells Hibernate to use the edited array. updateProperty
 * is a helper those entity callbacks can use to overwrite a named property.
 */
package ir.galnemex.commons.persistence.hibernate.interception;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * Hibernate interceptor for persistent objects. If persistent objects
 * implement either {@link SaveIntercepted} or {@link FlushIntercepted}
 * interface their custom interceptor method will be invoked BEFORE hibernate
 * actually performs the save/flush operation.
 */
public class PersistenceEventInterceptor extends EmptyInterceptor {
    private static final long serialVersionUID = 1L;

    public PersistenceEventInterceptor() {
        logger.debug("created");
    }

    private static final transient Logger logger = Logger.getLogger(PersistenceEventInterceptor.class);

    /* (non-Javadoc)
     * @see org.hibernate.EmptyInterceptor#onFlushDirty(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id,
                                Object[] currentState, Object[] previousState, String[] propertyNames,
                                Type[] types) {
        if (logger.isDebugEnabled())
            logger.debug("onFlushDirty " + entity);
        // The instanceof test short-circuits, so entities not implementing FlushIntercepted are
        // never cast and yield false.
        boolean res = entity instanceof FlushIntercepted &&
                ((FlushIntercepted) entity).onFlush(id, currentState, previousState, propertyNames, types);
        // EmptyInterceptor returns false here, so the result is the entity's own answer, and true
        // makes Hibernate use the edited currentState.
        return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types) || res;
    }

    /* (non-Javadoc)
     * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state,
                          String[] propertyNames, Type[] types) {
        if (logger.isDebugEnabled())
            logger.debug("onSave " + entity);
        // Same pattern for saves: only SaveIntercepted entities are asked.
        boolean res = entity instanceof SaveIntercepted &&
                ((SaveIntercepted) entity).onSave(id, state, propertyNames, types);
        return super.onSave(entity, id, state, propertyNames, types) || res;
    }

    /**
     * Writes propValue into every slot whose name equals propName, so propertyNames must be
     * index-aligned with state and at least as long. With no match the array is left unchanged,
     * and the caller must still return true itself to report a change.
     */
    public static void updateProperty(Object[] state, String[] propertyNames,
                                      String propName, String propValue) {
        for (int i = 0; i < state.length; i++)
            if (propName.equals(propertyNames[i]))
                state[i] = propValue;
    }

}
