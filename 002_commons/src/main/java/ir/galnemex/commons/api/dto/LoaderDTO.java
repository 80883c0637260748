package ir.galnemex.commons.api.dto;

/**
 * Represents the classes that can be loaded with data from a given object
 * 
 */
public interface LoaderDTO<E> {
	/**
	 * load the values from a given object into the DTO.
	 * 
	 * @param obj
	 *            the object which is the source of data for the DTO.
	 */
	public void loadFrom(E obj);
}
