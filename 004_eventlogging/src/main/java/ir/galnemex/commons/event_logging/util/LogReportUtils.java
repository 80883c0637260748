/*
 * Writes a list of log entries to a new CSV file in the configured temp folder and returns the
 * file's path. Each entry must carry type, username, ip_address, details and date fields. The four
 * text fields are escaped through csvField, and the date is formatted from epoch milliseconds.
 */
package ir.galnemex.commons.event_logging.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class LogReportUtils {

	public static String createLogsCsvReport(ArrayNode logList) {
		File tmp = new File(ApplicationContextProvider.getProperty("tempFilesFolder"));
		tmp.mkdirs();
		String hash = HashCodeGenerator.getInstance().next();
		// No separator is inserted, so the property must end with one: "/tmp/x/" plus hash gives
		// "/tmp/x/<hash>.csv".
		String csvFile = ApplicationContextProvider.getProperty("tempFilesFolder") + hash + ".csv";
		try (FileWriter writer = new FileWriter(csvFile)) {

			writer.append("type,username,ip_address,details,date\n");
			for (JsonNode log : logList) {
				writer.append(csvField(log.get("type").asText()) + ",");
				writer.append(csvField(log.get("username").asText()) + ",");
				writer.append(csvField(log.get("ip_address").asText()) + ",");
				writer.append(csvField(log.get("details").asText()) + ",");
				// The date is treated as epoch milliseconds and formatted in the JVM's default
				// time zone. It is not passed through csvField, since this pattern yields no comma
				// or quote.
				writer.append(new SimpleDateFormat("MM/dd/yyyy H:mm").format(log.get("date").asLong()));
				writer.append("\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// On a write error the trace is printed and the path is still returned, possibly to a
			// partial or missing file.
			e.printStackTrace();
		}

		return csvFile;
	}

	public static String csvField(String value) {
		// A value is quoted only if it holds a comma, quote, CR or LF, with inner quotes doubled:
		// a"b,c becomes "a""b,c".
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

}
