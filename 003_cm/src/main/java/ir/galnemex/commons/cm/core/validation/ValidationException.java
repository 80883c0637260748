/*
 * Checked exception that carries a list of validation error entries and writes all of them into
 * its message. The list stays null after the no-argument constructor, so getErrorList can return
 * null until the first addToErrorList call creates it.
 */
package ir.galnemex.commons.cm.core.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	// //////////////////////////// Fields

	private List<ValidationErrorEntry> errorList;

	// //////////////////////////// Constructors

	public ValidationException() {
	}

	public ValidationException(String description) {
		errorList = new ArrayList<ValidationErrorEntry>();
		errorList.add(new ValidationErrorEntry(description));
	}

	/**
	 * Keeps the caller's list itself, so later addToErrorList calls also append to that list.
	 */
	public ValidationException(List<ValidationErrorEntry> errorList) {
		this.errorList = errorList;
	}

	// //////////////////////////// Getters and Setters

	public void addToErrorList(ValidationErrorEntry ver) {
		if (errorList == null)
			errorList = new ArrayList<ValidationErrorEntry>();
		errorList.add(ver);
	}

	public List<ValidationErrorEntry> getErrorList() {
		return errorList;
	}

	public boolean isErrorListEmpty() {
		// A null list and an empty list both count as empty.
		if ((errorList == null) || errorList.isEmpty()) {
			return true;
		}
		return false;
	}

	// //////////////////////////// Override Methods

	@Override
	public String getMessage() {

		String defaultMessage = "A validation error occured:";
		if (errorList != null) {
			for (ValidationErrorEntry ver : errorList) {
				// For an entry with description "x" and no property, this adds a line ending
				// "Description: x , propertyInstance: null", followed by a dashed separator line.
				defaultMessage += "\n              >>>>>>>>>>>  Description: " + ver.getDescription() + " , propertyInstance: "
						+ ((ver.getPropertyInstance() == null) ? "null" : ver.getPropertyInstance().toString());
				defaultMessage += "\n-----------------------------------------------------";
			}
		}

		return defaultMessage;
	}

}
