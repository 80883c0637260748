package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.core.CmAccessCheckerInterface;
import ir.galnemex.commons.event_logging.model.EventLogAccessChecker;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Grants a permission when the signed-in user holds an authority of the same name (users and their
 * authorities are in the program's settings). A comma-separated list of permissions is granted when
 * any one of them is.
 */
public class AuthorityAccessChecker implements EventLogAccessChecker, CmAccessCheckerInterface {

	@Override
	public boolean hasAccessToAny(String permissions) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null)
			return false;
		List<String> granted = Arrays.asList(permissions.replace(" ", "").split(","));
		for (GrantedAuthority authority : authentication.getAuthorities())
			if (granted.contains(authority.getAuthority()))
				return true;
		return false;
	}

	@Override
	public void checkAccess(String permission) throws AccessDeniedException {
		if (!hasAccessToAny(permission))
			throw new AccessDeniedException("'" + permission + "' is not granted.");
	}

}
