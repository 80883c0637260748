/*
 * Lets an object supply the string used to display it.
 */
package ir.galnemex.commons.model;

public interface DisplayStringProvider {

	public String getDisplayString();

}
