package ir.galnemex.commons.app;

import ir.galnemex.commons.event_logging.model.EventLogAccessChecker;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Grants a permission when the signed-in user holds an authority of the same name (users and their
 * authorities are in the program's settings).
 */
public class AuthorityAccessChecker implements EventLogAccessChecker {

	public static boolean hasAuthority(String permission) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null)
			return false;
		for (GrantedAuthority authority : authentication.getAuthorities())
			if (permission.equals(authority.getAuthority()))
				return true;
		return false;
	}

	@Override
	public void checkAccess(String permission) throws AccessDeniedException {
		if (!hasAuthority(permission))
			throw new AccessDeniedException("'" + permission + "' is not granted.");
	}

}
