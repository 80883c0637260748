/*
 * STAND-IN (stubs/text-extraction), not the original product's class: checked exception for a file whose text
 * can't be extracted (an unsupported type, or a file its reader rejects).
 */
package ir.galnemex.data_analysis.text_extraction.exception;

public class FileTextDataExtractionException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileTextDataExtractionException(String message) {
        super(message);
    }

    public FileTextDataExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
