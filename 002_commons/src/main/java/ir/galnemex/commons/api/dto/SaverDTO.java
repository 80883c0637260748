package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.api.entity_modifier.BadDtoEntityModificationException;

/**
 * 
 * Every DTO that should be persisted in backend must implement this
 * interface!
 * 
 * @param <E> 
 * The class of entity to which {@link SaverDTO} objects must be 
 * assigned to.
 *
 */
public interface SaverDTO<E> {

	/**
	 * Modifies a given {@code target} entity in backend based
	 * on this DTO object.
	 * 
	 * @param target
	 * The entity to be saved. 
	 * 
	 * @throws BadDtoEntityModificationException
	 * if <tt>this</tt> DTO object contains bad information.
	 */
	public void saveTo(E target) throws BadDtoEntityModificationException;
	
}//I
