/*
 * Writes one line per request and one per response to a file on disk, as the RequestLogger used by
 * RequestLoggerFilter. Each write first calls init, which opens a new file when the calendar day
 * changes, and then appends and flushes the line. setFilePath stores the file-name prefix and
 * opens the first file at once, so it must be called before any log is written. Both init and
 * write are synchronized, so concurrent requests neither interleave lines nor race on a day
 * change.
 */
package ir.galnemex.commons.api.logfilter;

import ir.galnemex.commons.util.string.CharSetUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class FileSystemRequestLogger implements RequestLogger {

    private PrintWriter file;

    /**
     * Day of the open file in yyyy-MM-dd form; null until the first init, which forces a file to
     * be opened.
     */
    private String fileDate = null;

    private String filePath;

    private synchronized void init() {
        Date now = new Date();
        String fDate = new SimpleDateFormat("yyyy-MM-dd").format(now);
        if (!fDate.equals(fileDate)) {
            IOUtils.closeQuietly(file);
            try {
                // The name is the prefix, then the opening time to the second, then .log. The
                // prefix is joined as is, so a directory prefix needs a trailing separator.
                String fname = getFilePath() + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now) + ".log";
                File f = new File(fname);
                f.getAbsoluteFile().getParentFile().mkdirs();
                file = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            fileDate = fDate;
        }
    }

    private synchronized void write(String log) {
        init();
        file.println(log);
        file.flush();
    }

    private String getAppendedBodyLog(String body) {
        // Newlines are escaped and carriage returns dropped so each entry stays on one line of the
        // file.
        return ", BODY: " + body.replace("\n", "\\n").replace("\r", "");
    }

    private String getAppendedBodyLog(byte[] body) {
        if (body == null) {
            // A null body adds nothing, so the line has no BODY field; RequestLoggerFilter passes
            // null for non-text content types.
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
        String log = getRequestInfo("Response", request, username) + ", ResponseStatus: " + responseStatus
                + getAppendedBodyLog(responseBody);

        if (ex != null) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            log += ", exceptionStackTrace: " + sw.toString();
        }

        write(log);
        return true;
    }

    private String getRequestInfo(String type, MultiReadHttpServletRequest request, String username) {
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

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // initial "fileDate"
        init();
    }

    public String getFilePath() {
        return filePath;
    }

    /* ****** Interface RequestLogger Implementation ****** */

    @Override
    public void destroy() {
        IOUtils.closeQuietly(file);
    }

}
