/*
 * Checked exception for a uid with no matching object; it keeps the uid and names the uid in its
 * message.
 */
package ir.galnemex.commons.model;

public class EntityObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String uid;

	public String getUid() {
		return uid;
	}

	public EntityObjectNotFoundException(String uid, String objectTypeName) {
		super("No " + objectTypeName + " found with uid=" + uid);
		this.uid = uid;
	}

	public EntityObjectNotFoundException(String uid, Class<?> objectType) {
		// Uses the fully qualified class name, such as ir.galnemex.commons.model.EntityUtils.
		this(uid, objectType.getName());
	}

	public EntityObjectNotFoundException(String uid) {
		// Falls back to the word object, giving for uid 42 the message No object found with
		// uid=42.
		this(uid, "object");
	}

}
