/*
 * A checked exception that carries the aspect key that was not found and quotes it in its message.
 */
package ir.galnemex.commons.cm.aspect;

public class AspectNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	private String aspectKey;

	public String getAspectKey() {
		return aspectKey;
	}

	public AspectNotFoundException(String aspectKey) {
		super("No aspect with key ='" + aspectKey + "' found!");
		this.aspectKey = aspectKey;
	}
}
