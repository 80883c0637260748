/*
 * Records each interactive login that succeeds as an INFO entry under "auth.login" with SUCCEEDED
 * status, which Spring Security raises for form-style logins. The entry holds the user name, the
 * remote address and empty details. The details must be WebAuthenticationDetails, or the cast
 * throws.
 */
package ir.galnemex.commons.event_logging.util.listener;

import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class EventLogLoginSuccessListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

	@Override
	public void onApplicationEvent(InteractiveAuthenticationSuccessEvent authEvent) {

		Authentication authentication = authEvent.getAuthentication();

		String userName = authentication.getName();

		// The literal key must stay equal to AuthEventLogTypesProvider.LOGIN_EVENT for the display
		// string to resolve.
		EventLogDAO.getInstance().addEventLog(Level.INFO, "auth.login", userName,
				((WebAuthenticationDetails) authEvent.getAuthentication().getDetails()).getRemoteAddress(), "",
				Status.SUCCEEDED);
	}
}
