package ir.galnemex.commons.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.io.ByteOrderMark;

public class OutputStreamWriterWithBOM extends OutputStreamWriter {

	/**
	 * This static method is needed for being called before
	 * {@link #super(OutputStream, Charset)} in the following constructors.
	 * 
	 * @param out
	 *            the stream to write the byte order mark to
	 * @param byteOrderMark
	 *            the byte order mark to write
	 * @return the given stream
	 * @throws IOException
	 *             if writing to the stream fails
	 */
	protected static OutputStream writeBOM(OutputStream out,
			ByteOrderMark byteOrderMark) throws IOException {
		out.write(byteOrderMark.getBytes());
		return out;
	}

	public OutputStreamWriterWithBOM(OutputStream out, Charset cs,
			ByteOrderMark byteOrderMark) throws IOException {
		super(writeBOM(out, byteOrderMark), cs);
	}

	public OutputStreamWriterWithBOM(OutputStream out, CharsetEncoder enc,
			ByteOrderMark byteOrderMark) throws IOException {
		super(writeBOM(out, byteOrderMark), enc);
	}

	public OutputStreamWriterWithBOM(OutputStream out, String charsetName,
			ByteOrderMark byteOrderMark) throws IOException {
		super(writeBOM(out, byteOrderMark), charsetName);
	}

	public OutputStreamWriterWithBOM(OutputStream out,
			ByteOrderMark byteOrderMark) throws IOException {
		super(writeBOM(out, byteOrderMark));
	}

}
