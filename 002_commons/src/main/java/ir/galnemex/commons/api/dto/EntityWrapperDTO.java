package ir.galnemex.commons.api.dto;

/**
 * Represents objects that wrap other objects, to be used in jersey API.
 * 
 */
public interface EntityWrapperDTO<T> {
	
	/**
	 * Attaches the wrapped object. AbstractEntityWrapperDTO stores it as given, null included.
	 */
	public void setWrappedEntity(T wrappedEntity);
	
}
