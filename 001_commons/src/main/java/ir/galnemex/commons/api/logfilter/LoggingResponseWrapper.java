/*
 * Wraps a servlet response so that, when a buffer is given, every byte written through the output
 * stream or the writer also lands in that buffer. The writer is built on this wrapper's own teeing
 * stream, so both write paths reach the copy. The stream and the writer are each created lazily on
 * first request and then reused. flushBuffer pushes the writer's pending characters down before
 * the wrapped response flushes.
 */
package ir.galnemex.commons.api.logfilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that also copies the body it writes into a given buffer, for the response log. With
 * no buffer it writes through unchanged.
 */
public class LoggingResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * When null, getOutputStream and getWriter return the wrapped response's own objects and
	 * nothing is copied.
	 */
	private final ByteArrayOutputStream copy;
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public LoggingResponseWrapper(HttpServletResponse response, ByteArrayOutputStream copy) {
		super(response);
		this.copy = copy;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (copy == null)
			return super.getOutputStream();
		if (outputStream == null) {
			final ServletOutputStream out = super.getOutputStream();
			// Each write goes to the real stream first and then to the copy, so if the real write
			// throws, the copy does not receive those bytes.
			outputStream = new ServletOutputStream() {

				@Override
				public void write(int b) throws IOException {
					out.write(b);
					copy.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					copy.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					out.flush();
				}

				@Override
				public boolean isReady() {
					return out.isReady();
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					out.setWriteListener(writeListener);
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (copy == null)
			return super.getWriter();
		if (writer == null) {
			String encoding = getCharacterEncoding();
			// Encoded bytes pass through the teeing stream, so the copy holds the same bytes the
			// client gets; with no encoding set, UTF-8 is used. The writer has no autoflush, so
			// characters stay in its buffer until it is flushed.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), encoding != null ? encoding : "UTF-8"));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		// Without this, characters still buffered in the writer would miss both the response and
		// the copy when the response is committed.
		if (writer != null)
			writer.flush();
		super.flushBuffer();
	}

}
