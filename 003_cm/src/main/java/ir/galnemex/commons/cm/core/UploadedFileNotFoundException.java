package ir.galnemex.commons.cm.core;

/**
 * Checked exception for a temporary upload reference that names no uploaded file.
 */
public class UploadedFileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public UploadedFileNotFoundException(String tempFileId) {
        super("No uploaded file with reference ='" + tempFileId + "' found!");
    }
}
