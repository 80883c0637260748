package ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

/**
 * Interface for filters to be called before saving
 * 
 */
public interface IncomingEntityInterceptor {
	/**
	 * Returns the entity handed to the next interceptor. It may also modify the given one in
	 * place.
	 */
	public EntityInstance intercept(EntityInstance entityInstance, boolean hasAccessToDeletedEntities);

}
