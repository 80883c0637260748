/*
 * Spring Security access-denied handler that answers a request refused for lack of permission with
 * a 403 error and a fixed message, ignoring the exception details.
 */
package ir.galnemex.commons.api.auth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

public class ApiAuthorizationAccessDeniedHandler implements AccessDeniedHandler {

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException {
		response.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not Authorized!");
	}

}
