/*
 * Lets a request body be read several times by reading it fully into memory on the first read.
 * Every call to getInputStream and getReader then works on a fresh in-memory stream positioned at
 * the first byte.
 */
package ir.galnemex.commons.api.logfilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * A request whose body can be read more than once: the body is read whole on the first read and
 * every later read starts again from its first byte.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {

	/**
	 * Null until the first read; afterwards it holds the whole body and the wrapped request's
	 * stream is never read again.
	 */
	private byte[] body;

	public MultiReadHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	private byte[] getBody() throws IOException {
		if (body == null)
			body = IOUtils.toByteArray(super.getInputStream());
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// A new stream on each call, so a stream obtained earlier keeps its own position and a
		// later one starts at byte zero.
		final ByteArrayInputStream in = new ByteArrayInputStream(getBody());
		return new ServletInputStream() {

			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				// True once every byte is consumed; for an empty body it is true at once.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Since the data is already in memory, isReady is always true and asynchronous
				// reading is refused.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		// Built over a fresh stream, so reading via the reader and then via getInputStream yields
		// the full body both times.
		return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "UTF-8"));
	}

}
