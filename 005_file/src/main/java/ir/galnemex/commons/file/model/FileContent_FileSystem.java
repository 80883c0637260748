/*
 * Keeps a file's bytes on disk under a generated name, inside a base directory picked by entity
 * id. On first access, reads go through a synchronized lazy holder that loads the disk file and
 * XORs it. setData replaces the held bytes and marks them dirty. The save and flush hooks then
 * write dirty bytes to disk, or delete the file when the bytes are null, and update fsName in the
 * persisted state array.
 */
package ir.galnemex.commons.file.model;

import ir.galnemex.commons.file.model.base.BaseFileContent_FileSystem;
import ir.galnemex.commons.file.model.logic.FileContent_FileSystemMgr;
import ir.galnemex.commons.persistence.hibernate.interception.PersistenceEventInterceptor;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.random.HashCodeGenerator;
import ir.galnemex.commons.util.synchronized_lazy.AbstractNullableSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.Type;

public class FileContent_FileSystem extends BaseFileContent_FileSystem {

    private static final long serialVersionUID = 1L;
    private static final transient Logger logger = Logger.getLogger(FileContent_FileSystem.class);

    private void initFsName() {
        setFsName(HashCodeGenerator.getInstance().next());
    }

    /**
     * setData sets this flag, and writeToFs clears it after a successful write, so unchanged
     * content is not rewritten.
     */
    private boolean dataDirty = false;

    public boolean isDataDirty() {
        return dataDirty;
    }

    private static final String PLAIN_FILES_EXTENSION = ".pl";
    private static final String ENCRYPTION_PATTERN_FILE_NAME = "pattern.bin";

    private static byte[] readEncryptionPattern() {
        try {
            return IOUtils.toByteArray(FileContent_FileSystem.class
                    .getResourceAsStream(ENCRYPTION_PATTERN_FILE_NAME));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read once at class initialisation from a classpath resource beside this class. A read
     * failure surfaces as a RuntimeException during that initialisation.
     */
    private static final byte[] encryptionPattern = readEncryptionPattern();

    /**
     * Each byte is XORed with the pattern repeated along the data, so index i uses pattern byte i
     * mod its length. With a four-byte pattern, byte 5 uses pattern byte 1. Applying it twice
     * restores the input, which is why encrypt and decrypt share it.
     */
    private static byte[] xoryptData(byte[] sourceData) {
        byte[] destData = new byte[sourceData.length];
        for (int i = 0; i < sourceData.length; i++) {
            destData[i] = (byte) (sourceData[i] ^ encryptionPattern[i % encryptionPattern.length]);
        }
        return destData;
    }

    public static byte[] encryptData(byte[] data) {
        return xoryptData(data);
    }

    public static byte[] decryptData(byte[] data) {
        return xoryptData(data);
    }

    private final class FileContent_bytes_SynchronizedLazy extends AbstractNullableSynchronizedLazy<byte[]>
            implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public byte[] create() {
            String fsName = FileContent_FileSystem.this.getFsName();
            if (fsName == null) {
                return null;
            }
            try {
                File fsFilesBaseDir = FileContent_FileSystemMgr.getFSFilesBaseDirById(FileContent_FileSystem.this.getId());
                File fsFile = new File(fsFilesBaseDir, fsName);
                // The XORed file is tried first, then a file with the .pl suffix read as plain
                // bytes. If neither exists, the result is null.
                if (fsFile.exists()) {
                    return decryptData(FileUtils.readFileToByteArray(fsFile));
                }
                fsFile = new File(fsFilesBaseDir, fsName + PLAIN_FILES_EXTENSION);
                if (fsFile.exists()) {
                    return FileUtils.readFileToByteArray(fsFile);
                }
                return null;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private final SynchronizedLazy<byte[]> syn_data = new FileContent_bytes_SynchronizedLazy();

    @Override
    public byte[] getData() {
        return syn_data.get();
    }

    @Override
    public void setData(byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug("data length: " + (data == null ? "null" : "" + data.length));
        }
        dataDirty = true;
        int editCounter = getEditCounter();
        // Bumping the counter changes a property, so the entity is seen as modified and the flush
        // hook runs even if nothing else changed.
        setEditCounter(editCounter + 1); // to guarantee to mark this object dirty.
        syn_data.set(data);
    }

    /**
     * Uses the id passed with the event to find the base directory.
     */
    private void writeToFs(Serializable id, Object[] state, String[] propertyNames) {
        if (isDataDirty()) {
            try {
                byte[] data = getData();
                File fsFilesBaseDir = FileContent_FileSystemMgr.getFSFilesBaseDirById((Long) id);
                if (logger.isDebugEnabled()) {
                    logger.debug("saving data of entity with id: " + id);
                    logger.debug("id.class = " + SimpleJava.getClass(id));
                    logger.debug("fsFilesBaseDir = " + fsFilesBaseDir);
                    logger.debug("data length: " + (data == null ? "null" : "" + data.length));
                    logger.debug("getFsName(): " + getFsName());
                }
                if (data == null) {
                    if (getFsName() != null) {
                        File dest = new File(fsFilesBaseDir, getFsName());
                        dest.delete();
                        setFsName(null);
                        // The state array is updated too, so the persisted fsName matches the
                        // cleared field.
                        PersistenceEventInterceptor.updateProperty(state, propertyNames, "fsName", getFsName());
                    }
                } else { // if data != null
                    if (getFsName() == null) {
                        initFsName();
                        PersistenceEventInterceptor.updateProperty(state, propertyNames, "fsName", getFsName());
                    }
                    // Write to filesystem:
                    File tempFSFile = new File(fsFilesBaseDir, getFsName() + "_tmp");
                    // Bytes first go to a _tmp file. The old file is deleted only after that write
                    // succeeds, and then the temp file is renamed into place.
                    FileUtils.writeByteArrayToFile(tempFSFile, encryptData(data));
                    File dest = new File(fsFilesBaseDir, getFsName());
                    if (dest.exists()) {
                        dest.delete();
                    }
                    tempFSFile.renameTo(dest);
                    // Deleting Plain file, if there is one:
                    new File(fsFilesBaseDir, getFsName() + PLAIN_FILES_EXTENSION).delete();
                }
                // This is reached only without an IOException, so a failed write is tried again at
                // the next save or flush.
                dataDirty = false;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean onSave(Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        logger.debug("onSave");
        writeToFs(id, state, propertyNames);
        return false;
    }

    @Override
    public boolean onFlush(Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames,
            Type[] types) {
        logger.debug("onFlush");
        writeToFs(id, currentState, propertyNames);
        return false;
    }
}
