/*
 * Checked exception for failed schema processing, such as an unknown aspect or a reserved
 * special-field property name; each constructor passes straight to Exception.
 */
package ir.galnemex.commons.cm.model.entity_type;

public class InvalidEntitySchemaException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidEntitySchemaException() {
		super();
	}

	public InvalidEntitySchemaException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidEntitySchemaException(String message) {
		super(message);
	}

	public InvalidEntitySchemaException(Throwable cause) {
		super(cause);
	}

}
