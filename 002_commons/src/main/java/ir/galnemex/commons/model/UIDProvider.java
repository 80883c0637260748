package ir.galnemex.commons.model;

/**
 * Interface for the objects that provide UIDs
 */
public interface UIDProvider {

	/**
	 * @return extuid. Might be {@code null} or empty string.
	 */
	public String getExtuid();

}
