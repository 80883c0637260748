/*
 * Looks up the HibernateSessionManager bean from the initialized application context on each call
 * and keeps no static instance.
 */
package ir.galnemex.commons.persistence.base;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public class SingletonHibernateSessionManager {

	public static HibernateSessionManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(HibernateSessionManager.class);
	}

}
