/*
 * Default file entity that keeps its bytes in a separate content entity, created on demand and
 * linked both ways. createCopy builds a fresh file with its own content entity and matching
 * content, type, name and size, but with new dates and a new hash code string.
 */
package ir.galnemex.commons.file.model;

import ir.galnemex.commons.file.model.base.BaseNativeFile;
import ir.galnemex.commons.file.model.logic.FileContent_FileSystemMgr;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * File class, the default realization of AbstractFile class.
 */
public class NativeFile extends BaseNativeFile {

    private static final long serialVersionUID = 1L;

    /**
     * Creates and links a content entity on first use, so content reads and writes never see a
     * null content object.
     */
    private FileContent getCreatedFileContent() {
        FileContent fc = getFileContent();
        if (fc == null) {
            fc = FileContent_FileSystemMgr.getInstance().createNew();
            setFileContent(fc);
            fc.setFile(this);
        }
        return fc;
    }

    @Override
    public byte[] getContent() {
        return getCreatedFileContent().getData();
    }

    @Override
    public void setContent(byte[] content) {
        getCreatedFileContent().setData(content);
        // Runs after the bytes are stored, so the size, dates and hash reflect the new content.
        updateFieldsOnSetContent(content);
    }

    @Override
    public InputStream getBinaryStream() throws IOException {
        return new ByteArrayInputStream(getContent());
    }

    @Override
    public InputStream getBinaryStream(long start, long length) throws IOException {
        return new ByteArrayInputStream(getContent(), (int) start, (int) length);
    }

    @Override
    public boolean isPersisted() {
        return getId() != null;
    }

    @Override
    public long getLastModificationTime() {
        // The modification date must already be set, which happens once content has been set.
        return getModificationDate().getTime();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[id=" + getId() + ", contentType=" + getContentType()
                + ", name='" + getName() + "']";
    }

    public void regenerateHashCodeString() {
        setHashCodeString(HashCodeGenerator.getInstance().next());
    }

    @Override
    public NativeFile createCopy() {
        NativeFile newFile = new NativeFile();
        // The new file has no creation date yet, so setContent gives it one and a new hash code
        // string. The explicit dates and size below then overwrite those values. The copy has no
        // id until it is saved.
        newFile.setContent(getContent());
        newFile.setContentType(getContentType());
        newFile.setModificationDate(new Date());
        newFile.setSize(getSize());
        newFile.setName(getName());
        newFile.setCreationDate(new Date());
        return newFile;
    }
}
