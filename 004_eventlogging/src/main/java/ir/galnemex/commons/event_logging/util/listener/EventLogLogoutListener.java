/*
 * Writes an "auth.logout" entry whenever a session ends, including by timeout, since it listens
 * for session destruction rather than an explicit logout.
 */
package ir.galnemex.commons.event_logging.util.listener;

import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;

import java.util.List;

import org.springframework.context.ApplicationListener;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.userdetails.UserDetails;

public class EventLogLogoutListener implements ApplicationListener<SessionDestroyedEvent> {
	@Override
	public void onApplicationEvent(SessionDestroyedEvent authEvent) {
		// A session can hold several security contexts, and one entry is written for each.
		List<SecurityContext> lstSecurityContext = authEvent.getSecurityContexts();

		UserDetails ud;

		for (SecurityContext securityContext : lstSecurityContext) {
			// The principal must implement UserDetails, or this cast throws.
			ud = (UserDetails) securityContext.getAuthentication().getPrincipal();

			// Uses the overload without a status, passing null for the IP address because none is
			// read from the session event.
			EventLogDAO.getInstance().addEventLog(Level.INFO, "auth.logout", ud.getUsername(), null, "logout");

		}

	}
}
