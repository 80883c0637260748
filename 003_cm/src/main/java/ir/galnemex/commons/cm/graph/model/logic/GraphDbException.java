/*
 * Checked exception declared by the graph manager operations; it adds no fields or constructors of
 * its own.
 */
package ir.galnemex.commons.cm.graph.model.logic;

public class GraphDbException extends Exception {

}
