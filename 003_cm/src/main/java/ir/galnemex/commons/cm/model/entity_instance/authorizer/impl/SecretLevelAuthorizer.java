/*
 * Hides view-group properties the current user is not cleared for, while granting every read, edit
 * and delete check. Both interceptors remove from the entity each member of any view group whose
 * secret level is higher than the user's. The user's level is read from the CmContextInterface
 * bean on every call. The incoming path logs a warning when it removes anything; the outgoing path
 * removes silently.
 */
package ir.galnemex.commons.cm.model.entity_instance.authorizer.impl;

import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.schema.ViewGroupInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerInterface;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SecretLevelAuthorizer implements AuthorizerInterface {
	
	private final static Logger logger = Logger.getLogger(SecretLevelAuthorizer.class);
	
	/**
	 * Used when the context reports no level for the current user.
	 */
	private final static int DEFAULT_USER_SECRET_LEVEL = 1;
	private final static int DEFAULT_VIEWGROUP_SECRET_LEVEL = 1;
	
	/**
	 * Example: the user has level 2 and the view groups have levels 0, 2 and 3. Level 0 counts as
	 * 1, so only the level-3 group's members are removed, because 2 < 3. With no view groups,
	 * entity.remove receives an empty list.
	 */
	private void removeUnAuthorizedProperties(EntityInstance entity, boolean logEnabled) {
		List<ViewGroupInfo> viewGroupInfo = entity.getEntitySchema().getViewGroups();
		ArrayList<String> removeList = new ArrayList<String>();
		int userSecretLevel = DEFAULT_USER_SECRET_LEVEL;
		
		@SuppressWarnings("rawtypes")
		CmContextInterface cmInterface = ApplicationContextProvider
				.getInitializedApplicationContext().getBean(CmContextInterface.class);
		
		Integer cmContextCurrentUserSecretLevel = cmInterface.getCurrentUserSecretLevel();
		
		if (cmContextCurrentUserSecretLevel != null)
			userSecretLevel = cmContextCurrentUserSecretLevel;
		
		if (viewGroupInfo != null) {
			for (int i = 0; i < viewGroupInfo.size(); i++) {
				int viewGroupSecretLevel = DEFAULT_VIEWGROUP_SECRET_LEVEL;
				
				// A stored level of 0 is treated as unset and replaced by the default of 1.
				if (viewGroupInfo.get(i).getSecretLevel() != 0)
					viewGroupSecretLevel = viewGroupInfo.get(i).getSecretLevel();
				
				if (userSecretLevel < viewGroupSecretLevel)
					removeList.addAll(viewGroupInfo.get(i).getMembers());
			}
		}
		
		// Warns only when something was removed; the outgoing interceptor passes false, so
		// outgoing entities never log here.
		if (logEnabled && !removeList.isEmpty())
			logger.warn("An unAuthorized property list was found. The unAuthorized Propertylist: " + removeList
					+ " \n The entity" + entity);
		
		entity.remove(removeList);
	}
	
	@Override
	public IncomingEntityInterceptor getIncomingEntityManipulationInterceptor() {
		
		return new IncomingEntityInterceptor() {
			
			@Override
			public EntityInstance intercept(EntityInstance entity, boolean hasAccessToDeletedEntities) {
				removeUnAuthorizedProperties(entity, true);
				return entity;
			}
			
		};
	}
	


	@Override
	public OutgoingEntityInterceptor getOutgoingEntityManipulationInterceptor() {
		return new OutgoingEntityInterceptor() {
			
			@Override
			public EntityInstance intercept(EntityInstance entity, String entityExtent, boolean hasAccessToDeletedEntities) {
				removeUnAuthorizedProperties(entity, false);
				return entity;
			}
			
		};
	}





	/**
	 * This authorizer only filters properties and makes no access decision, so every check returns
	 * true.
	 */
	@Override
	public boolean hasCurrentUserAccessToReadEntity(EntityInstance entityInstance, String entityExtent,
			boolean hasAccessToDeletedEntities) {
		return true;
	}





	@Override
	public boolean hasCurrentUserAccessToEditEntity(EntityInstance entityInstance, boolean hasSuperAccess) {
		return true;
	}





	@Override
	public boolean hasCurrentUserAccessToDeleteEntity(EntityInstance entityInstance, boolean hasSuperAccess) {
		return true;
	}
	
	
	
}
