/*
 * Appends each log line to a file named from filePath plus a timestamp, and starts a new file when
 * the calendar date changes. Writing, path changes and destroy are all synchronized on the
 * instance.
 */
package ir.galnemex.commons.api.logfilter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class FileSystemRequestLogger extends AbstractRequestLogger {
	private PrintWriter file;

	private String fileDate = null;
	private String filePath;

	/**
	 * The timestamp is concatenated directly onto filePath, so a directory path needs its trailing
	 * separator.
	 */
	private synchronized void init() {
		Date now = new Date();
		String fDate = new SimpleDateFormat("yyyy-MM-dd").format(now);
		if (!fDate.equals(fileDate)) {
			IOUtils.closeQuietly(file);

			try {
				String fname = getFilePath() + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(now) + ".log";
				File f = new File(fname);
				File parent = f.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				file = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}

			fileDate = fDate;
		}
	}

	@Override
	protected synchronized void write(String log) {
		init();
		file.println(log);
		file.flush();
	}

	/**
	 * A file is opened here only if none has been opened today, so a later path change takes
	 * effect at the next date change.
	 */
	public synchronized void setFilePath(String filePath) {
		this.filePath = filePath;
		init();
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public synchronized void destroy() {
		IOUtils.closeQuietly(file);
	}
}
