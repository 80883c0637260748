/*
 * Checked exception for failures while building a report; each of the four constructors delegates
 * to the matching Exception constructor.
 */
package ir.galnemex.commons.cm.api.entity_instance.exception;

public class ReportBuildingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportBuildingException() {
    }

    public ReportBuildingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportBuildingException(String message) {
        super(message);
    }

    public ReportBuildingException(Throwable cause) {
        super(cause);
    }


}
