package ir.galnemex.commons.model;

/**
 * @param <T> entity type.
 */
public interface EntityModifier<T> {

	/**
	 * Modifies given entity object.
	 *
	 * @param entity entity object, to be modified.
	 */
	void modify(T entity) throws EntityModificationException;

}
