/*
 * Declares one lookup by extuid that may create the entity, with a flag about deleted versions.
 */
package ir.galnemex.commons.model;

public interface EntityByExtuidFinderOrCreator<E> {

	E getOrCreateByExtuid(String extuid, boolean retrieveDeletedVersion);

}
