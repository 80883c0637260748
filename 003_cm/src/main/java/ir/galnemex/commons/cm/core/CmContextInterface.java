/*
 * Declares the services content management code needs from its host: username lookup by uid and
 * the current user's name and secret level. It also covers file handling, where an uploaded
 * temporary file, keyed by a string id, can be sized, named and persisted into a file instance of
 * type F. Files can also be looked up by hash code string or added.
 */
package ir.galnemex.commons.cm.core;

import ir.galnemex.commons.model.EntityObjectNotFoundException;

import java.io.FileNotFoundException;

public interface CmContextInterface<F extends CmFileInterface> {
    public String getUsernameByUid(String uid) throws EntityObjectNotFoundException;

    public String getCurrentUserUsername();

    public String getCurrentUserFirstName();

    public String getCurrentUserLastName();

    public Integer getCurrentUserSecretLevel();

    public F createNewFileInstance();

    public F getFileByHashCodeString(String hashCodeString);

    public F persistTempFile(String tempFileId) throws UploadedFileNotFoundException;

    public long getTempFileSize(String tempFileId) throws FileNotFoundException;

    public String getTempFileName(String tempFileId) throws FileNotFoundException;

    public void addFile(F file);

}
