/*
 * Defines what each authorizer must provide: one interceptor for incoming entities, one for
 * outgoing entities, and three yes-or-no access checks for reading, editing and deleting a given
 * entity instance.
 */
package ir.galnemex.commons.cm.model.entity_instance.authorizer;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;

public interface AuthorizerInterface {

	/**
	 * Supplies the interceptor for the incoming direction; SecretLevelAuthorizer builds a new one
	 * on each call.
	 */
	public IncomingEntityInterceptor getIncomingEntityManipulationInterceptor();

	/**
	 * Supplies the interceptor for the outgoing direction, whose intercept also receives the
	 * entity extent.
	 */
	public OutgoingEntityInterceptor getOutgoingEntityManipulationInterceptor();

	/**
	 * accessLevel = READ
	 * 
	 * @param entityInstance
	 */
	public boolean hasCurrentUserAccessToReadEntity(EntityInstance entityInstance, String extent, boolean hasSuperAccess);

	/**
	 * accessLevel = EDIT
	 * 
	 * @param entityInstance
	 */
	public boolean hasCurrentUserAccessToEditEntity(EntityInstance entityInstance, boolean hasSuperAccess);

	/**
	 * accessLevel = DELETE
	 * 
	 * @param entityInstance
	 */
	public boolean hasCurrentUserAccessToDeleteEntity(EntityInstance entityInstance, boolean hasSuperAccess);
}
