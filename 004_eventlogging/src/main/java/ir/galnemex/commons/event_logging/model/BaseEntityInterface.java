/*
 * A minimal entity view: type key, external uid and display text.
 */
package ir.galnemex.commons.event_logging.model;

public interface BaseEntityInterface {

    String getEntityTypeKey();

    String getExtuid();

    String getDisplayString();
}
