/*
 * Lets an object supply a category key string through one getter.
 */
package ir.galnemex.commons.model;

public interface CategoryKeyProvider {

	String getCategoryKey();

}
