/*
 * Declares an empty class with no fields or methods.
 */
package ir.galnemex.commons.cm.model.entity_instance.logic;

public class GlobalEntityInstanceMgr {
}
