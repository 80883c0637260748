/*
 * Front for writing, updating, querying and reporting event logs; most methods delegate straight
 * to the injected EventLogDAO. Write overloads that take an entity first call addObjectIfNeeded,
 * and overloads without a username and IP fill them from the current execution context. The
 * deprecated overloads use Level.DEFAULT and discard the String the DAO returns. Beyond
 * delegation, the class computes total logged-in time from login and logout entries and streams a
 * CSV report. getInstance returns the Spring bean, so code outside injection gets an instance
 * whose fields are set.
 */
package ir.galnemex.commons.event_logging.model.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;

import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.model.dao.EventLogDAO;
import ir.galnemex.commons.event_logging.util.LogReportUtils;
import ir.galnemex.commons.event_logging.util.TimeUtility;
import ir.galnemex.commons.execution_context.ExecutionContext;
import ir.galnemex.commons.execution_context.ExecutionContextHolder;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EventLogManager {

	@Autowired
	private EventLogDAO dao;

	@Autowired
	private ExecutionContextHolder executionContextHolder;

	/**
	 * Requires the application context to be initialized; an instance made with new would leave
	 * both autowired fields null.
	 */
	public static EventLogManager getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(EventLogManager.class);
	}

	@Deprecated
	public void addEventLog(String type, String username, String IP,
			ObjectNode details) {
		addEventLog(Level.DEFAULT, type, username, IP, details);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, ObjectNode details) {
		return dao.addEventLog(level, type, username, IP, details);
	}

	@Deprecated
	public void addEventLog(String type, String username, String IP,
			String details) {
		addEventLog(Level.DEFAULT, type, username, IP, details);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, String details) {
		return dao.addEventLog(level, type, username, IP, details);
	}

	@Deprecated
	public void addEventLog(String type, String username, String IP,
			String details, BaseEntityInterface object) {
		addEventLog(Level.DEFAULT, type, username, IP, details, object);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, String details, BaseEntityInterface object) {
		// The entity is registered before the log entry that references it is written.
		dao.addObjectIfNeeded(object);
		return dao.addEventLog(level, type, username, IP, details, object);
	}

	@Deprecated
	public void addEventLog(String type, String username, String IP, BaseEntityInterface object) {
		addEventLog(Level.DEFAULT, type, username, IP, object);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, BaseEntityInterface object) {
		dao.addObjectIfNeeded(object);
		return dao.addEventLog(level, type, username, IP, object);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, String details, Status status,
			BaseEntityInterface object) {
		dao.addObjectIfNeeded(object);
		return dao.addEventLog(level, type, username, IP, details, status,
				object);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, ObjectNode details, Status status,
			BaseEntityInterface object) {
		dao.addObjectIfNeeded(object);
		return dao.addEventLog(level, type, username, IP, details, status,
				object);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, Status status) {
		return dao.addEventLog(level, type, username, IP, status);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, String details, Status status) {
		return dao.addEventLog(level, type, username, IP, details, status);
	}

	public String addEventLog(Level level, String type, String username,
			String IP, ObjectNode details, Status status) {
		return dao.addEventLog(level, type, username, IP, details, status);
	}

	@Deprecated
	public void addEventLog(String type, ObjectNode details) {
		addEventLog(Level.DEFAULT, type, details);
	}

	/**
	 * Username and IP are read from executionContextHolder at call time, so the call must run
	 * where a current execution context exists.
	 */
	public String addEventLog(Level level, String type, ObjectNode details) {
		ExecutionContext ec = executionContextHolder.getCurrentExecutionContext();
		return dao.addEventLog(level, type, ec.getUsername(),
				ec.getIpAddress(), details);
	}

	@Deprecated
	public void addEventLog(String type, BaseEntityInterface object) {
		addEventLog(Level.DEFAULT, type, object);
	}

	public String addEventLog(Level level, String type, BaseEntityInterface object) {
		dao.addObjectIfNeeded(object);
		ExecutionContext ec = executionContextHolder
				.getCurrentExecutionContext();
		return dao.addEventLog(level, type, ec.getUsername(), ec.getIpAddress(),
				object);
	}

	@Deprecated
	public void addEventLog(String type, BaseEntityInterface object,
			ObjectNode details) {
		addEventLog(Level.DEFAULT, type, object, details);
	}

	public String addEventLog(Level level, String type, BaseEntityInterface object,
			ObjectNode details) {
		dao.addObjectIfNeeded(object);
		ExecutionContext ec = executionContextHolder
				.getCurrentExecutionContext();
		return dao.addEventLog(level, type, ec.getUsername(), ec.getIpAddress(),
				details, object);
	}

	public String addEventLog(Level level, String type, Status status,
			BaseEntityInterface object, ObjectNode details) {
		dao.addObjectIfNeeded(object);
		ExecutionContext ec = executionContextHolder
				.getCurrentExecutionContext();
		return dao.addEventLog(level, type, ec.getUsername(), ec.getIpAddress(),
				details, status, object);
	}

	/**
	 * $set changes only the status field of the entry addressed by uid and leaves the rest
	 * untouched. The stored value is the status code, not the enum name.
	 */
	public void updateStatus(String uid, Status status) {
		BasicDBObject updateQuery = new BasicDBObject("$set",
				new BasicDBObject("status", status.getCode()));
		dao.update(uid, updateQuery);
	}

	public void updateStatusToSucceeded(String uid) {
		updateStatus(uid, Status.SUCCEEDED);
	}

	public void updateStatusToFailed(String uid) {
		updateStatus(uid, Status.FAILED);
	}

	public ArrayNode getLatestUserLogList(String type, String username, int count) {
		return dao.getLatestUserLogList(type, username, count);
	}

	/**
	 * Each wider getList overload forwards one more group of filters to the matching
	 * getUserLogList: a date range, an entity, a level range, then a status. Paging arguments pass
	 * through unchanged.
	 */
	public ArrayNode getList(String type, int pageNumber, int pageSize,
			String ipAddress, String username) {
		return dao.getUserLogList(type, pageNumber, pageSize, ipAddress,
				username);
	}

	public ArrayNode getList(String type, int pageNumber, int pageSize,
			String ipAddress, String username, Long fromDate, Long toDate) {
		return dao.getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate);
	}

	public ArrayNode getList(String type, int pageNumber, int pageSize,
			String ipAddress, String username, Long fromDate, Long toDate, BaseEntityInterface object) {
		return dao.getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, object);
	}

	public ArrayNode getList(String type, int pageNumber, int pageSize,
			String ipAddress, String username, Long fromDate, Long toDate, Level fromLevel, Level toLevel, BaseEntityInterface object) {
		return dao.getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, fromLevel, toLevel, object);
	}

	public ArrayNode getList(String type, int pageNumber, int pageSize,
							 String ipAddress, String username, Long fromDate, Long toDate, Level fromLevel, Level toLevel, Status status, BaseEntityInterface object) {
		return dao.getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, fromLevel, toLevel, status, object);
	}

	/**
	 * The countLogs overloads mirror the getList filters without paging, which gives a total to
	 * show alongside a page.
	 */
	public int countLogs(String type, String ipAddress, String username) {
		return dao.countAllUserLogs(type, ipAddress, username);
	}

	public int countLogs(String type, String ipAddress, String username, Long fromDate, Long toDate) {
		return dao.countAllUserLogs(type, ipAddress, username, fromDate, toDate);
	}

	public int countLogs(String type, String ipAddress, String username, Long fromDate, Long toDate, BaseEntityInterface object) {
		return dao.countAllUserLogs(type, ipAddress, username, fromDate, toDate, object);
	}

	public int countLogs(String type, String ipAddress, String username, Long fromDate, Long toDate, Level fromLevel, Level toLevel, BaseEntityInterface object) {
		return dao.countAllUserLogs(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel, object);
	}

	public int countLogs(String type, String ipAddress, String username, Long fromDate, Long toDate, Level fromLevel, Level toLevel, Status status, BaseEntityInterface object) {
		return dao.countAllUserLogs(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel, status, object);
	}

	/**
	 * Both change-log methods forward the type list and the fromDate and toDate bounds unchanged;
	 * the count comes from getCountChangesAllEntities.
	 */
	public List<String> getDetailChangeLogOfAllLogs(List<String> types, long fromDate, long toDate) {
		return dao.getDetailChangeLogOfAllLogs(types,fromDate,toDate);
	}

	public long getCountChangesAllLogs(List<String> types, long fromDate, long toDate) {
		return dao.getCountChangesAllEntities(types,fromDate,toDate);
	}

	/**
	 * Adds up the per-user time for the days returned by the DAO for offsets -k, -k+1, ..., 0
	 * (today and the k days before), which is k+1 calls in all. A negative k skips the loop and returns 0. Milliseconds are summed
	 * first and only then integer-divided into hours, so 5,400,000 ms gives 1. Partial hours from
	 * different users and days still add up before the remainder is dropped.
	 */
	public long getTotalTimeInKDay(int k) throws JsonProcessingException, IOException {
		long resultTimeInAllDayForAllUser = 0;
		for (int i = k;i >= 0 ; i--) {
			long resultTimeInOneDayForAllUser = 0;
			Map<String,List<JsonNode>> map = dao.getLogoutAndLoginInOneDayForAllUser(-i);
			for (String s : map.keySet()){
				long resultTimeInOnDayForOneUser = getTotalTimeInOneDayForOneUser(map.get(s));
				resultTimeInOneDayForAllUser += resultTimeInOnDayForOneUser;
			}
			resultTimeInAllDayForAllUser += resultTimeInOneDayForAllUser;
		}
		return (resultTimeInAllDayForAllUser / 3600000);
	}

	/**
	 * Walks one user's entries for one day in list order and returns milliseconds. A succeeded
	 * auth.login followed directly by auth.logout adds the gap between them, so 09:00 to 17:00
	 * adds 28,800,000. A succeeded login with no following logout counts up to
	 * TimeUtility.getEndOfDay of the login date. Every other entry, including a failed login or an
	 * unpaired logout, adds the time from the start of its own day to its date, so a logout at
	 * 02:00 adds 7,200,000.
	 */
	public long getTotalTimeInOneDayForOneUser(List<JsonNode> logs){
		long result = 0;
		for (int i =0; i< logs.size();i++){
			if(logs.get(i).get("type").asText().equals("auth.login") && logs.get(i).get("status").asInt() == Status.SUCCEEDED.getCode()){

				long loginTime , logoutTime ,diff , diffHours ;

				loginTime = logs.get(i).get("date").asLong();

				if (i+1 < logs.size()) {
					if (logs.get(i + 1).get("type").asText().equals("auth.logout")){
						logoutTime = logs.get(i + 1).get("date").asLong();
						// Math.abs keeps the gap non-negative even if the logout's date is earlier
						// than the login's.
						diffHours = Math.abs(logoutTime - loginTime);
						result += diffHours;
						// Consumes the paired logout so the else branch does not also count it
						// from the start of the day.
						i++;

					}
					else {
						logoutTime = TimeUtility.getEndOfDay(new Date(loginTime)).getTime();
						diff = Math.abs(logoutTime - loginTime);
						result += diff;
					}
				}
				else {
					logoutTime = TimeUtility.getEndOfDay(new Date(loginTime)).getTime();
					diff = Math.abs(logoutTime - loginTime);
					result += diff;
				}

			}
			else{
				long time1 = logs.get(i).get("date").asLong();
				long time2 = TimeUtility.getStartOfDay(new Date(time1)).getTime();
				long diff = Math.abs(time1 - time2);
				result += diff;
			}

		}

		return result;
	}

	public void createLogsCsvReport(String type, String ipAddress, String username,
			Long fromDate, Long toDate, OutputStream out) {
		try {
			// Page 1 and page size -1 go to the DAO unchanged. No further page is fetched, so the
			// report holds only what this one call returns.
			ArrayNode logList = getList(type, 1, -1, ipAddress, username, fromDate, toDate);
			// The writer uses the platform default charset, and closing it below also closes the
			// caller's stream.
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.append("type,username,ip_address,details,date\n");
			for (JsonNode log : logList) {
				writer.append(LogReportUtils.csvField(log.get("type").asText()) + ",");
				writer.append(LogReportUtils.csvField(log.get("username").asText()) + ",");
				writer.append(LogReportUtils.csvField(log.get("ip_address").asText()) + ",");
				// Entries without details still get an empty column, so the date stays in the
				// fifth position.
				if (log.has("details")) {
					writer.append(LogReportUtils.csvField(log.get("details").asText()) + ",");
				} else {
					writer.append(",");
				}
				// Formats the stored epoch-millisecond value in the JVM's default time zone as
				// month/day/year with an unpadded hour.
				writer.append(new SimpleDateFormat("MM/dd/yyyy H:mm")
						.format(log.get("date").asLong()));
				writer.append("\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public ArrayNode findInObjects(String object_type, String q,
			int pageNumber, int pageSize) {
		return dao.findInObjects(object_type, q, pageNumber, pageSize);
	}
	
	/**
	 * The cutoff is now minus day days in epoch milliseconds, so day = 30 gives the instant thirty
	 * days ago; it is passed to the DAO's deleteBefore.
	 */
	public void deleteBeforeDay(int day){
		long beforeDate = DateUtils.addDays( new Date(), -day).getTime();
		dao.deleteBefore(beforeDate);
	}

}
