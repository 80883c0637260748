/*
 * Base logger that turns a request or a response into one text line and passes it to the
 * subclass's write method. Each line starts with the label, URL, HTTP method, client IP and user.
 * A response line then adds its status, the body with newlines escaped, and the full stack trace
 * when an exception is present. shouldLog accepts every request here, and both write methods
 * return true.
 */
package ir.galnemex.commons.api.logfilter;

import ir.galnemex.commons.util.string.CharSetUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class AbstractRequestLogger implements RequestLogger {
	protected abstract void write(String log);

	@Override
	public boolean shouldLog(MultiReadHttpServletRequest multiReadRequest) {
		return true;
	}

	protected String getAppendedBodyLog(String body) {
		// A body of line1, CR LF, line2 comes out as ", BODY: line1\nline2" with a literal
		// backslash-n, so each entry stays on a single line.
		return ", BODY: " + body.replace("\n", "\\n").replace("\r", "");
	}

	protected String getAppendedBodyLog(byte[] body) {
		// A null body, such as one the filter dropped for a non-text content type, adds nothing to
		// the line.
		if (body == null) {
			return "";
		}
		return getAppendedBodyLog(new String(body, CharSetUtils.CHARSET_UTF8));
	}

	@Override
	public boolean writeRequestLog(MultiReadHttpServletRequest request, String username, byte[] requestBody) {
		String log = getRequestInfo("Request ", request, username) + getAppendedBodyLog(requestBody);
		write(log);
		return true;
	}

	@Override
	public boolean writeResponseLog(MultiReadHttpServletRequest request, String username, int responseStatus, byte[] responseBody, Exception ex) {
		String log = getRequestInfo("Response", request, username) + ", " + "ResponseStatus: " + responseStatus + getAppendedBodyLog(responseBody);
		if (ex != null) {
			// create a stringWriter for the exception.
			StringWriter sw = new StringWriter();
			// create a PrintWriter for stringWriter.
			PrintWriter pw = new PrintWriter(sw);
			// printStackTrace(PrintWriter pw) - Prints this throwable and its backtrace to the specified print writer.
			ex.printStackTrace(pw);
			// Return the exception as a string
			log += ", exceptionStackTrace: " + sw.toString();
		}
		write(log);
		return true;
	}

	protected String getRequestInfo(String type, MultiReadHttpServletRequest request, String username) {
		String ip = request.getRemoteAddr();
		String url = request.getRequestURI().toString();
		String method = request.getMethod();

		String log = type + ": ";
		log += "URL: \"" + url + '"';
		log += ", ";
		log += "METHOD: \"" + method + '"';
		log += ", ";
		log += "IP: " + ip;
		log += ", ";
		log += "USER: " + username;
		return log;
	}
}
