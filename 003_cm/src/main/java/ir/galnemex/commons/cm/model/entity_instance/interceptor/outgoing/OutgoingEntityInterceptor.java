package ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

/**
 * Contract for interceptors run on entities on their way out. Some implementations name the extent
 * argument depth, but the same string is passed either way.
 */
public interface OutgoingEntityInterceptor {
	public static final int MAX_DEPTH = 2;
	public static final int DEFAULT_DEPTH = 1;

	/**
	 * Intercepts the outgoing data. Modification of data may be done on the
	 * passed parameter or if not possible a modified copy may be returned.
	 * 
	 * @param entityInstance
	 *            the entity object to be intercepted.
	 * @param extent
	 *            the name of the extent requested for the entity.
	 * @return A possibly modified version of the retrieved object.
	 */
	public EntityInstance intercept(EntityInstance entityInstance, String extent, boolean hasAccessToDeletedEntities);
}
