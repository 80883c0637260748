/*
 * Static entry points for storing and exporting file contents. Each addFile overload converts its
 * source one step closer to bytes, going from File to URL to stream to byte array, and the
 * byte-array version hands the data to the native file manager. writeFile streams a file's stored
 * content out to a stream or to a disk file.
 */
package ir.galnemex.commons.file.cli;

import ir.galnemex.commons.file.model.AbstractFile;
import ir.galnemex.commons.file.model.logic.NativeFileMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileCli {

    public static AbstractFile addFile(String contentType, String name, byte[] contentByteArray) {
        return NativeFileMgr.getInstance().addFile(contentType, name, contentByteArray);
    }

    /**
     * The whole stream is read into memory, and the caller's stream is left open.
     */
    public static AbstractFile addFile(String contentType, String name, InputStream contentStream) throws IOException {
        return addFile(contentType, name, IOUtils.toByteArray(contentStream));
    }

    public static AbstractFile addFile(String contentType, String name, URL contentResource) throws IOException {
        // The stream opened from the URL is closed here once its bytes are read.
        try (InputStream contentStream = contentResource.openStream()) {
            return addFile(contentType, name, contentStream);
        }
    }

    public static AbstractFile addFile(String contentType, String name, File contentFile) throws IOException {
        return addFile(contentType, name, contentFile.toURI().toURL());
    }

    public static void writeFile(AbstractFile file, OutputStream outputStream) throws IOException {
        try (InputStream inputStream = file.getBinaryStream()) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    public static void writeFile(AbstractFile file, File outputFile) throws IOException {
        // FileUtils creates missing parent directories, and the try block closes the target after
        // the copy.
        try (OutputStream outputStream = FileUtils.openOutputStream(outputFile)) {
            writeFile(file, outputStream);
        }
    }

}
