/*
 * Extends OsFile with the properties content management reads and writes: name, content bytes and
 * type, a hash code string that the context can look files up by, a download link, size and a
 * stream over the content.
 */
package ir.galnemex.commons.cm.core;

import ir.galnemex.commons.office_substitution.model.OsFile;

import java.io.IOException;
import java.io.InputStream;

public interface CmFileInterface extends OsFile {

    public String getName();

    public String getDownloadLink();

    public void setContent(byte[] content);

    public void setContentType(String contentType);

    public void setName(String name);

    public void setHashCodeString(String hashCodeString);

    public String getHashCodeString();

    public InputStream getBinaryStream() throws IOException;

    public long getSize();
}
