/*
 * STAND-IN (stubs/restlet), not Restlet's own class: Restlet is not served anywhere reachable. 003_cm's
 * Neo4jJdbcConnection only names it in a catch clause, so it is an unchecked exception with no members of its own.
 */
package org.restlet.resource;

public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
