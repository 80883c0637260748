/*
 * Declares two lookups by extuid; only the second declares a checked not-found exception.
 */
package ir.galnemex.commons.model;

public interface EntityByExtuidFinder<E> {

	E getByExtuid(String extuid);

	E getExistingByExtuid(String extuid) throws EntityObjectNotFoundException;

}
