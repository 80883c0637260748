/*
 * Holds the authorizer list shared through the Spring context. getInstance fetches that bean, and
 * the list starts empty until setAuthorizerList replaces it.
 */
package ir.galnemex.commons.cm.model.entity_instance.authorizer;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.List;

public class AuthorizerManager {
	
	
	
	public static AuthorizerManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(AuthorizerManager.class);
	}
	
	private List<AuthorizerInterface> authorizerList;
	
	{
		// The instance initializer runs before any constructor body, so a list set later through
		// the setter replaces this empty default.
		authorizerList = getDefultAuthorizers();
	}
	
	public void setAuthorizerList(List<AuthorizerInterface> authorizerList) {
		this.authorizerList = authorizerList;
	}
	
	/**
	 * Returns the held list itself, so a caller's changes affect the shared bean.
	 */
	public List<AuthorizerInterface> getAuthorizerList() {
		return authorizerList;
	}
	
	private List<AuthorizerInterface> getDefultAuthorizers() {
		return new ArrayList<AuthorizerInterface>();
	}
	
}
