/*
 * Contract for gating event log access by permission name, throwing AccessDeniedException on
 * refusal.
 */
package ir.galnemex.commons.event_logging.model;

import ir.galnemex.commons.model.auth.AccessDeniedException;

public interface EventLogAccessChecker {

    void checkAccess(String permission) throws AccessDeniedException;
}
