/*
 * Exposes a java.io.File as an IFile. Name, size and modification time are read straight from the
 * file. A read-only RandomAccessFile is opened lazily on the first stream request. Every stream
 * handed out is the same wrapper over that one file, and a stream request moves the file pointer
 * with seek. close releases the file only if it was opened.
 */
package ir.galnemex.commons.file.web.download;

import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileIFileAdapter implements IFile {
	/**
	 * Reads go straight to the RandomAccessFile, so the stream follows its file pointer. close is
	 * not overridden, so closing this stream leaves the file open.
	 */
	private static final class RandomAccessFileInputStream extends InputStream {
		private final RandomAccessFile randomAccessFile;

		private RandomAccessFileInputStream(final RandomAccessFile randomAccessFile) {
			this.randomAccessFile = randomAccessFile;
		}

		@Override
		public int read() throws IOException {
			return this.randomAccessFile.read();
		}

		@Override
		public int read(final byte b[]) throws IOException {
			return this.randomAccessFile.read(b);
		}

		@Override
		public int read(final byte b[], final int off, final int len) throws IOException {
			return this.randomAccessFile.read(b, off, len);
		}
	}

	private File file;

	private void setFile(final File file) {
		this.file = file;
	}

	public File getFile() {
		return this.file;
	}

	public FileIFileAdapter(final File file) {
		setFile(file);
	}

	/**
	 * Opened read-only on first use. A missing file surfaces as an unchecked RuntimeException that
	 * wraps the FileNotFoundException.
	 */
	private final SynchronizedLazy<RandomAccessFile> randomAccessFileInstance = new AbstractNotNullSynchronizedLazy<RandomAccessFile>() {
		@Override
		public RandomAccessFile create() {
			try {
				return new RandomAccessFile(FileIFileAdapter.this.file, "r");
			} catch (final FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	};

	private RandomAccessFile getRandomAccessFile() {
		return this.randomAccessFileInstance.get();
	}

	/**
	 * A single stream instance serves every call, so all streams from one adapter share one
	 * position.
	 */
	private final SynchronizedLazy<RandomAccessFileInputStream> randomAccessFileInputStreamInstance = new AbstractNotNullSynchronizedLazy<RandomAccessFileInputStream>() {
		@Override
		public RandomAccessFileInputStream create() {
			return new RandomAccessFileInputStream(getRandomAccessFile());
		}
	};

	private RandomAccessFileInputStream getRandomAccessFileInputStream() {
		return this.randomAccessFileInputStreamInstance.get();
	}

	/**
	 * The seek must come before the stream is returned, so that reading starts at the requested
	 * byte.
	 */
	private InputStream getInputStream(final long start) throws IOException {
		getRandomAccessFile().seek(start);
		return getRandomAccessFileInputStream();
	}

	@Override
	public InputStream getBinaryStream() throws IOException {
		return getInputStream(0);
	}

	@Override
	public InputStream getBinaryStream(final long start, final long length) throws IOException {
		// Only start is used. The stream runs to the end of the file, so the caller must stop
		// after length bytes: start 100, length 50 means reading bytes 100 to 149.
		return getInputStream(start);
	}

	@Override
	public long getLastModificationTime() {
		return this.file.lastModified();
	}

	@Override
	public String getName() {
		return this.file.getName();
	}

	@Override
	public long getSize() {
		return this.file.length();
	}

	public void close() {
		// The check keeps close from calling getRandomAccessFile, which would create and open the
		// file just to close it. Errors while closing are dropped.
		if (this.randomAccessFileInstance.isValid()) {
			try {
				getRandomAccessFile().close();
			} catch (final IOException e) {
			}
		}
	}
}
