/*
 * Unchecked exception raised when a stored diff cannot produce a valid entity state. It carries
 * the validation errors, the uid of the affected entity instance and the uid of the diff, and
 * keeps the triggering exception as its cause.
 */
package ir.galnemex.commons.cm.aspect.history_kept.model.logic;

import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;

import java.util.List;

public class EntityInstanceHistoryKeptException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private List<ValidationErrorEntry> errorList;
    private String entityInstanceUid;
    private String diffUid;

    public EntityInstanceHistoryKeptException(String entityInstanceUid, String diffUid, List<ValidationErrorEntry> errorList, Exception e) {
        super(e);
        this.errorList = errorList;
        this.entityInstanceUid = entityInstanceUid;
        this.diffUid = diffUid;
    }

    public List<ValidationErrorEntry> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<ValidationErrorEntry> errorList) {
        this.errorList = errorList;
    }

    public String getEntityInstanceUid() {
        return entityInstanceUid;
    }

    public void setEntityInstanceUid(String entityInstanceUid) {
        this.entityInstanceUid = entityInstanceUid;
    }

    public String getDiffUid() {
        return diffUid;
    }

    public void setDiffUid(String diffUid) {
        this.diffUid = diffUid;
    }

    @Override
    public String toString() {
        // Overrides Throwable's default toString, so the class name and the cause's message are
        // left out and only the two uids are shown.
        return "Diff uid \"" + diffUid + "\" could not apply on \"" + entityInstanceUid + "\"";
    }
}
