/*
 * Records each failed authentication as an INFO entry under "auth.login" with FAILED status. The
 * entry holds the attempted name, the client's remote address and empty details. The details cast
 * means any authentication whose details are not WebAuthenticationDetails throws
 * ClassCastException here.
 */
package ir.galnemex.commons.event_logging.util.listener;

import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class EventLogLoginFailureListener implements ApplicationListener<AbstractAuthenticationFailureEvent> {

	@Override
	public void onApplicationEvent(AbstractAuthenticationFailureEvent authEvent) {

		Authentication authentication = authEvent.getAuthentication();

		// The literal "auth.login" matches AuthEventLogTypesProvider.LOGIN_EVENT, so changing
		// either breaks translation of these entries.
		EventLogDAO.getInstance().addEventLog(Level.INFO, "auth.login", authentication.getName(),
				((WebAuthenticationDetails) authEvent.getAuthentication().getDetails()).getRemoteAddress(), "",
				Status.FAILED);
	}
}
