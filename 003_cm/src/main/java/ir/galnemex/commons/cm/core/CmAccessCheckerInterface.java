/*
 * Declares role-based access checks: one answers with a boolean, the other throws
 * AccessDeniedException.
 */
package ir.galnemex.commons.cm.core;

import ir.galnemex.commons.model.auth.AccessDeniedException;

public interface CmAccessCheckerInterface {
    public boolean hasAccessToAny(String role);

    public void checkAccess(String role) throws AccessDeniedException;

}
