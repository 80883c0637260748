/*
 * Base entity for stored files that does the bookkeeping around content bytes, which concrete
 * subclasses store and load. Setting content updates the size and dates, adds a fresh hash code
 * string the first time, and clears a cached UTF-8 decoding. Once the file has an id, it can build
 * relative URLs carrying that id and hash. It also exposes content as byte streams and gives a
 * size label for display.
 */
package ir.galnemex.commons.file.model;

import ir.galnemex.commons.file.model.base.BaseAbstractFile;
import ir.galnemex.commons.file.model.dao.AbstractFileDAO;
import ir.galnemex.commons.file.web.download.FileWithUrl;
import ir.galnemex.commons.file.web.download.IFile;
import ir.galnemex.commons.model.DisplayStringProvider;
import ir.galnemex.commons.persistence.hibernate.interception.SaveOrFlushIntercepted;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.type.Type;

/**
 * An abstract file class.
 */
public abstract class AbstractFile extends BaseAbstractFile implements SaveOrFlushIntercepted, DisplayStringProvider,
        IFile, FileWithUrl {

    private static final long serialVersionUID = 1L;
    private static final transient Logger logger = Logger.getLogger(AbstractFile.class);

    /**
     * Subclasses call this after storing new bytes. The content must not be null, since its length
     * is read first. It also drops the cached text, so the next getUtf8ContentString call decodes
     * the new bytes.
     */
    protected void updateFieldsOnSetContent(byte[] content) {
        // Setting size
        setSize(content.length);
        // Setting creationDate and modifiedDate
        Date creationDate = getCreationDate();
        Date now = new Date();
        // A null creation date means content is being set for the first time. Only then are the
        // creation date and a hash code string assigned; later calls move only the modification
        // date.
        if (creationDate == null) {
            // if the file has never been saved.
            setCreationDate(now);
            setHashCodeString(HashCodeGenerator.getInstance().next());
        }
        setModificationDate(now);
        // Nulling utf8 content string:
        contentString = null;
    }

    public abstract void setContent(byte[] content);

    public abstract byte[] getContent();

    public abstract AbstractFile createCopy();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract String getContentType();

    public abstract void setContentType(String contentType);

    public abstract void setModificationDate(Date modificationDate);

    public abstract Date getModificationDate();

    public abstract void setCreationDate(Date creationDate);

    public abstract Date getCreationDate();

    public abstract void setSize(long size);

    public abstract long getSize();

    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        logger.debug("onSave");
        // do nothing ...
        return false;
    }

    @Override
    public boolean onFlush(Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames,
            Type[] types) {
        logger.debug("onFlush");
        // do nothing...
        return false;
    }

    public static final String URL_PARAM_NAME_FILE_ID = "fid";
    public static final String URL_PARAM_NAME_HASH_CODE = "fcode";

    public boolean isPersisted() {
        // TODO: Check this method again !
        return getId() != null;
    }

    /**
     * Builds files/<encoded name>?mode=...&fcode=<hash>&fid=<id>. URLEncoder writes spaces as plus
     * signs, so they become %20 to suit a path: a file "my report.pdf" with id 7 in view mode
     * gives files/my%20report.pdf?mode=view&fcode=...&fid=7.
     */
    @Override
    public String generateURL(String mode) {
        if (!isPersisted()) {
            return null;
        }
        String parameters = new StringBuilder()
                .append("mode=").append(mode).append("&")
                .append(URL_PARAM_NAME_HASH_CODE).append("=").append(getHashCodeString()).append("&")
                .append(URL_PARAM_NAME_FILE_ID).append("=").append(getId()).toString();
        String url;
        try {
            url = "files/" + URLEncoder.encode(getName(), "UTF-8").replace("+", "%20") + "?" + parameters;
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
        return url;
    }

    public String getFileUrl_ViewMode() {
        return generateURL("view");
    }

    public String getFileUrl_DownloadMode() {
        return generateURL("download");
    }

    // ---------------------------------------------------------------------------
    // IFile methods
    @Override
    public InputStream getBinaryStream() throws IOException {
        return new ByteArrayInputStream(getContent());
    }

    @Override
    public InputStream getBinaryStream(long start, long length) throws IOException {
        // Both arguments are cast to int. ByteArrayInputStream stops at the array's end, so a
        // length past it yields only the remaining bytes.
        return new ByteArrayInputStream(getContent(), (int) start, (int) length);
    }

    // ---------------------------------------------------------------------------
    // UTF-8 Content String methods:
    private String calcContentString() {
        byte[] content = getContent();
        if (content == null) {
            return null;
        }
        try {
            return new String(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    protected String contentString = null;

    public String getUtf8ContentString() {
        // Decoded text is cached until new content is set. A null result is not cached, so a file
        // without content is checked again on every call.
        if (contentString == null) {
            contentString = calcContentString();
        }
        return contentString;
    }

    public void setUtf8ContentString(String contentString) {
        try {
            // setContent clears the cache, so the given string is stored after it, which saves
            // decoding the same bytes on the next read.
            setContent(contentString.getBytes("UTF-8"));
            this.contentString = contentString;
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    public static final long KILO_BYTES = 1024;

    @Override
    public String getDisplayString() {
        // Picks the largest unit the size reaches, in steps of 1024, using integer division that
        // drops the remainder. For example, 1023 shows as "1023 B", 1536 as "1 KB" and 5,500,000
        // as "5 MB".
        long s = getSize();
        String str = "";
        if (s < KILO_BYTES) {
            str = s + " B";
        } else if (s < KILO_BYTES * KILO_BYTES) {
            str = s / KILO_BYTES + " KB";
        } else if (s < KILO_BYTES * KILO_BYTES * KILO_BYTES) {
            str = s / (KILO_BYTES * KILO_BYTES) + " MB";
        } else {
            str = s / (KILO_BYTES * KILO_BYTES * KILO_BYTES) + " GB";
        }
        return getName() + " (" + str + ")";
    }

    // ---------------------------------------------------------------------------
    public AbstractFile reget() {
        return AbstractFileDAO.getInstance().reget(this);
    }

    // ---------------------------------------------------------------------------
    // toString() Methods:
    protected String toStringData() {
        return new StringBuilder()
                .append("id:").append(getId()).append(", ")
                .append("contentType:").append(getContentType()).append(", ")
                .append("name:'").append(getName()).append("'")
                .toString();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" + toStringData() + "}";
    }

    /**
     * The type is set first and the name last. Setting content in between updates the size, dates
     * and hash as above.
     */
    public void setData(String name, String contentType, byte[] contentByteArray) {
        setContentType(contentType);
        setContent(contentByteArray);
        setName(name);
    }
}
