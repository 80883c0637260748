/*
 * Read-only view of a servable file: its name, size, modification time and byte streams.
 */
package ir.galnemex.commons.file.web.download;

import java.io.IOException;
import java.io.InputStream;

public interface IFile {
	String getName();

	long getSize();

	long getLastModificationTime();

	InputStream getBinaryStream() throws IOException;

	InputStream getBinaryStream(final long start, final long length) throws IOException;
}
