/*
 * Writes event records to a MongoDB collection and reads them back as Jackson JSON trees. Every
 * addEventLog overload builds a document with a fresh uid, integer level, type, username, IP,
 * optional details, status and embedded object summary, plus the current epoch millis, then hands
 * it to add. Reads build a filter with getQuery or getChangesQuery and page through executeQuery,
 * which sorts by _id descending and converts each document to an ObjectNode. Both collections are
 * created with their indexes on first access, and a second collection keeps one summary per object
 * uid, maintained by addObjectIfNeeded and searched by findInObjects.
 */
package ir.galnemex.commons.event_logging.model.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import ir.galnemex.commons.event_logging.model.BaseEntityInterface;
import ir.galnemex.commons.event_logging.model.Level;
import ir.galnemex.commons.event_logging.model.Status;
import ir.galnemex.commons.event_logging.util.DBObjectUtils;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;
import ir.galnemex.commons.event_logging.util.ObjectNodeUtils;
import ir.galnemex.commons.event_logging.util.TimeUtility;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class EventLogDAO {

	private static final transient Logger logger = Logger.getLogger(EventLogDAO.class);
	public static final String UID = "uid";
	public static final String LEVEL = "level";
	public static final String TYPE = "type";
	public static final String IP_ADDRESS = "ip_address";
	public static final String DATE = "date";
	public static final String USERNAME = "username";
	public static final String DETAILS = "details";
	public static final String STATUS = "status";
	public static final String OBJECT = "object";
	/**
	 * MongoDB's primary key; paging sorts on it, and paged results pass it to the field remover
	 * after conversion.
	 */
	private static final String ID_KEY = "_id";

	public static final String EVENT_LOG_COL = "eventLog_col";
	public static final String EVENT_LOG_OBJECTS_COL = "eventLog_objects_col";

	/**
	 * The object summary reuses the top-level type and uid keys, so the dotted paths object.type
	 * and object.uid that getQuery and the object uid index use match what convertToDBObject
	 * writes.
	 */
	public static final String OBJECT_FILED_TYPE = TYPE;
	public static final String OBJECT_FILED_UID = UID;
	public static final String OBJECT_FILED_DISPLAY_STRING = "display_string";
	
	@Autowired
	private MongoClient mongoClient;

	@Autowired
	private UidGenerator uidGenerator;

	/**
	 * Database that every collection lookup resolves through; it is marked required, so the bean
	 * cannot be built without it.
	 */
	private String dbName;
	
	@Required
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
	
	 public String getDbName() {
		return dbName;
	}
	
	protected UidGenerator getUidGenerator() {
		return uidGenerator;
	}
	
	public String generateUid() {
		return getUidGenerator().generateUid();
	}

	/**
	 * Lets code outside Spring wiring reach the same bean, with its autowired client and uid
	 * generator; the application context must already be initialized.
	 */
	public static EventLogDAO getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EventLogDAO.class);
	}

	/**
	 * Uses Level.DEFAULT and drops the generated uid, unlike the level-taking overloads.
	 */
	@Deprecated
	// Use addEventlog(Level,...) instead
	public void addEventLog(String type, String username, String IP, String details) {
		addEventLog(Level.DEFAULT, type, username, IP, details);
	}

	/**
	 * The level is stored as its integer so getQuery can range-filter on it, and the date is epoch
	 * millis at call time. The returned uid is the key update uses to rewrite this record later.
	 */
	public String addEventLog(Level level, String type, String username, String IP, String details) {

		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, details);
		eventLog.append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	/**
	 * If the ObjectNode cannot be converted, convertToDBObject returns null and the record is
	 * still inserted with a null details value.
	 */
	public String addEventLog(Level level, String type, String username, String IP, ObjectNode details) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, convertToDBObject(details));
		eventLog.append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	@Deprecated
	// Use addEventlog(Level,...) instead
	public void addEventLog(String type, String username, String iP, BaseEntityInterface object) {
		addEventLog(Level.DEFAULT, type, username, iP, object);
	}

	/**
	 * The object is summarized rather than stored whole, and the record carries no details key; a
	 * null object fails in convertToDBObject before anything is inserted.
	 */
	public String addEventLog(Level level, String type, String username, String iP, BaseEntityInterface object) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, iP).append(OBJECT, convertToDBObject(object));
		eventLog.append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}
		
	/**
	 * A null status still writes the status key, with a null value.
	 */
	public String addEventLog(Level level, String type, String username, String iP, Status status) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, iP)
				.append(STATUS, status!=null ? status.getCode() : null);
		eventLog.append(DATE, new Date().getTime());
		add(eventLog);	
		return uid;
	}

	@Deprecated
	// Use addEventlog(Level,...) instead
	public void addEventLog(String type, String username, String IP, String details, BaseEntityInterface object) {
		addEventLog(Level.DEFAULT, type, username, IP, details, object);
	}

	public String addEventLog(Level level, String type, String username, String IP, String details,
			BaseEntityInterface object) {

		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, details)
				.append(OBJECT, convertToDBObject(object)).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	public String addEventLog(Level level, String type, String username, String IP, ObjectNode details,
			BaseEntityInterface object) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, convertToDBObject(details))
				.append(OBJECT, convertToDBObject(object)).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	public String addEventLog(Level level, String type, String username, String IP, String details, Status status) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, details)
				.append(STATUS, status!=null ? status.getCode() : null).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	public String addEventLog(Level level, String type, String username, String IP, ObjectNode details,Status status) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, convertToDBObject(details))
				.append(STATUS, status!=null ? status.getCode() : null).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	/**
	 * Writes every field in one document; only details, status and object differ between the
	 * combined overloads, and status and object follow the same null handling as the
	 * single-purpose ones.
	 */
	public String addEventLog(Level level, String type, String username, String IP, String details,Status status,BaseEntityInterface object) {

		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, details)
				.append(STATUS, status!=null ? status.getCode() : null)
				.append(OBJECT, convertToDBObject(object)).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	public String addEventLog(Level level, String type, String username, String IP, ObjectNode details,Status status,
			BaseEntityInterface object) {
		String uid = generateUid();
		BasicDBObject eventLog = new BasicDBObject(LEVEL, level.toInt()).append(UID, uid).append(TYPE, type)
				.append(USERNAME, username).append(IP_ADDRESS, IP).append(DETAILS, convertToDBObject(details))
				.append(STATUS, status!=null ? status.getCode() : null)
				.append(OBJECT, convertToDBObject(object)).append(DATE, new Date().getTime());
		add(eventLog);
		return uid;
	}

	/**
	 * Builds the embedded summary {type, uid, display_string}, the same shape the objects
	 * collection stores. It dereferences object directly, so null input throws.
	 */
	private BasicDBObject convertToDBObject(BaseEntityInterface object) {
		BasicDBObject dbObject = new BasicDBObject(OBJECT_FILED_TYPE, object.getEntityTypeKey())
				.append(UID, object.getExtuid()).append(OBJECT_FILED_DISPLAY_STRING, object.getDisplayString());
		return dbObject;
	}

	/**
	 * Conversion errors are logged at info level and turned into null, so a failed details
	 * conversion never stops the log write.
	 */
	public DBObject convertToDBObject(ObjectNode node) {
		try {
			return DBObjectUtils.convertToDBObject(node);
		} catch (JsonProcessingException e) {
			logger.info(e);
		} catch (IOException e) {
			logger.info(e);
		}
		return null;
	}

	/**
	 * Checks existence on every call; on first use it creates the collection with four indexes:
	 * uid ascending, type ascending, date descending and object.uid ascending. After
	 * clearAllEventLogs drops the collection, the next call here rebuilds it.
	 */
	private DBCollection getEventLogCollection() {
		DBCollection collection;
		DB db = mongoClient.getDB(dbName);
		if (db.collectionExists(EVENT_LOG_COL)) {
			collection = db.getCollection(EVENT_LOG_COL);
		} else {
			collection = db.createCollection(EVENT_LOG_COL, null);
			collection.createIndex(new BasicDBObject(UID, 1),
					new BasicDBObject("name", "elUidIndex").append("default_language", "none"));
			collection.createIndex(new BasicDBObject(TYPE, 1),
					new BasicDBObject("name", "elTypeIndex").append("default_language", "none"));
			collection.createIndex(new BasicDBObject(DATE, -1),
					new BasicDBObject("name", "elDateIndex").append("default_language", "none"));
			collection.createIndex(new BasicDBObject(OBJECT + "." + OBJECT_FILED_UID, 1),
					new BasicDBObject("name", "elObjUidIndex").append("default_language", "none"));
		}
		return collection;
	}

	/**
	 * Inserts the document as given; no uid or date is added here, so direct callers must supply
	 * those themselves.
	 */
	public void add(DBObject obj) {
		getEventLogCollection().insert(obj);
	}

	/**
	 * With no update operators in obj, MongoDB replaces the first document with this uid
	 * wholesale, so obj must carry every field to keep, uid included.
	 */
	public void update(String uid, DBObject obj) {
		getEventLogCollection().update(new BasicDBObject(UID, uid), obj);
	}

	/**
	 * String details come back unchanged, structured details as their DBObject text, and records
	 * without details are skipped.
	 */
	public List<String> getDetailChangeLogOfAllLogs(List<String> types, long fromDate, long toDate) {
		BasicDBObject query = getChangesQuery(types, fromDate, toDate);
		DBCursor cursor = getEventLogCollection().find(query);
		List<String> logs = new ArrayList<String>();
		while (cursor.hasNext()) {
			Object details = cursor.next().get(DETAILS);
			if (details != null) {
				logs.add(details.toString());
			}
		}
		return logs;
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username,
			Long fromDate, Long toDate, Level fromLevel, Level toLevel, Status status, BaseEntityInterface object) {
		BasicDBObject query = getQuery(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel,status ,object);
		return executeQuery(query,pageNumber,pageSize);
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username,
			Long fromDate, Long toDate, Level fromLevel, Level toLevel, BaseEntityInterface object) {
		return getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, fromLevel, toLevel,
				null, object);
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username,
			Long fromDate, Long toDate, BaseEntityInterface object) {
		return getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, null, null, object);
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username,
			Long fromDate, Long toDate, Status status) {
		return getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate, null, null, status,null);
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username,
			Long fromDate, Long toDate) {
		return getUserLogList(type, pageNumber, pageSize, ipAddress, username, fromDate, toDate,
				(BaseEntityInterface) null);
	}

	public ArrayNode getUserLogList(String type, int pageNumber, int pageSize, String ipAddress, String username) {
		return getUserLogList(type, pageNumber, pageSize, ipAddress, username, null, null,
				(BaseEntityInterface) null);
	}

	/**
	 * Page 1 of size count, sorted by _id descending, which follows insertion time when _id is a
	 * driver-generated ObjectId.
	 */
	public ArrayNode getLatestUserLogList(String type, String username, int count) {
		return getUserLogList(type, 1, count, null, username, null, null, (BaseEntityInterface) null);
	}

	public int countAllUserLogs(String type, String ipAddress, String username, Long fromDate, Long toDate,
			BaseEntityInterface object) {
		return countAllUserLogs(type, ipAddress, username, fromDate, toDate, null, null, object);
	}

	public int countAllUserLogs(String type, String ipAddress, String username, Long fromDate, Long toDate,
			Level fromLevel, Level toLevel, BaseEntityInterface object) {
		return countAllUserLogs(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel, null, object);
	}

	/**
	 * Counts with the same filter as getUserLogList, so a count and its pages stay consistent.
	 */
	public int countAllUserLogs(String type, String ipAddress, String username, Long fromDate, Long toDate,
			Level fromLevel, Level toLevel, Status status, BaseEntityInterface object) {
		BasicDBObject query = getQuery(type, ipAddress, username, fromDate, toDate, fromLevel, toLevel, status, object);
		DBCollection collection = getEventLogCollection();
		if (collection == null)
			return 0;
		DBCursor cursor = collection.find(query);
		return cursor.count();
	}

	public int countAllUserLogs(String type, String ipAddress, String username, Long fromDate, Long toDate) {
		return countAllUserLogs(type, ipAddress, username, fromDate, toDate, (BaseEntityInterface) null);
	}

	public int countAllUserLogs(String type, String ipAddress, String username) {
		return countAllUserLogs(type, ipAddress, username, null, null, (BaseEntityInterface) null);
	}

	public int countAllUserLogs(String type, String ipAddress, String username, Status status) {
		return countAllUserLogs(type, ipAddress, username, null, null, null, null, status, null);
	}

	/**
	 * Each criterion is added only when non-blank or non-null, so all-empty arguments give an
	 * empty query that matches every record. Type, username and status match exactly, the date
	 * range is half-open and the level range is inclusive.
	 */
	public BasicDBObject getQuery(String type, String ipAddress, String username, Long fromDate, Long toDate,
			Level fromLevel, Level toLevel, Status status, BaseEntityInterface object) {
		BasicDBObject query = new BasicDBObject();
		if (!(StringUtils.isBlank(type))) {
			query.append(TYPE, type);
		}
		if (!(StringUtils.isBlank(ipAddress))) {
			Pattern ipRegex = Pattern.compile(Pattern.quote(ipAddress));
			query.append(IP_ADDRESS, ipRegex);
		}
		if (!(StringUtils.isBlank(username))) {
			query.append(USERNAME, username);
		}
		if ((fromDate != null) || (toDate != null)) {
			BasicDBObject dateQuery = new BasicDBObject();
			if (fromDate != null) {
				dateQuery.append("$gte", fromDate.longValue());
			}
			if (toDate != null) {
				// The exclusive upper bound lets adjacent windows such as [0,100) and [100,200)
				// share no record.
				dateQuery.append("$lt", toDate.longValue());
			}
			query.append(DATE, dateQuery);
		}
		if ((fromLevel != null) || (toLevel != null)) {
			BasicDBObject levelQuery = new BasicDBObject();
			if (fromLevel != null) {
				levelQuery.append("$gte", fromLevel.toInt());
			}
			if (toLevel != null) {
				// Both level bounds are inclusive, so equal from and to levels select exactly that
				// level.
				levelQuery.append("$lte", toLevel.toInt());
			}
			query.append(LEVEL, levelQuery);
		}
		if (status != null) {
			query.append(STATUS, status.getCode());
		}
		if (object != null) {
			if (!StringUtils.isBlank(object.getExtuid())){
				// Each object field filters by literal substring: an extuid of "12" matches stored
				// uids "12", "412" and "1234".
				query.append(OBJECT + "." + UID, new BasicDBObject("$regex", checkString(object.getExtuid())));
			}
			if (!StringUtils.isBlank(object.getEntityTypeKey())){
				query.append(OBJECT + "." + TYPE, new BasicDBObject("$regex", checkString(object.getEntityTypeKey())));
			}
			if (!StringUtils.isBlank(object.getDisplayString())){
				query.append(OBJECT + "." + OBJECT_FILED_DISPLAY_STRING,
						new BasicDBObject("$regex", checkString(object.getDisplayString())));
			}
		}
		return query;
	}

	/**
	 Quotes the string so all of its characters are matched literally instead of being interpreted as regex syntax.

	 @param str the string to be used in a regex query
	 @return the string as a literal regex pattern
	 */
	private String checkString(String str){
		str = Pattern.quote(str);
		return str;
	}

	/**
	 * Counts with the same strict-bounds filter that getDetailChangeLogOfAllLogs reads.
	 */
	public long getCountChangesAllEntities(List<String> types, long fromDate, long toDate) {
		BasicDBObject queryObject = getChangesQuery(types, fromDate, toDate);
		return getEventLogCollection().count(queryObject);
	}

	/**
	 * Both date bounds are exclusive, unlike getQuery's inclusive start. Types are OR-ed exact
	 * matches; an empty list produces an empty $or array, which MongoDB rejects, and a null list
	 * throws here.
	 */
	private BasicDBObject getChangesQuery(List<String> types, long fromDate, long toDate) {
		BasicDBObject queryObject = new BasicDBObject();
		queryObject.append(DATE, new BasicDBObject("$gt", fromDate).append("$lt", toDate));

		BasicDBList or = new BasicDBList();
		for (String type : types) {
			or.add(new BasicDBObject(TYPE, type));
		}
		queryObject.append("$or", or);
		return queryObject;
	}

	private ObjectNode convertToObjectNode(DBObject object) {
		return convertToObjectNode(object, null);
	}

	/**
	 * The optional modifier runs after conversion. On failure the error is logged and null is
	 * returned, which extractResult adds as a JSON null element.
	 */
	private ObjectNode convertToObjectNode(DBObject object, Function<ObjectNode,ObjectNode> objectNodeModifier) {
		ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
		try {
			ObjectNode node = (ObjectNode) DBObjectUtils.convertToJsonNode(mapper, object);
			if(objectNodeModifier != null)
				node = objectNodeModifier.apply(node);
			return node;
		} catch (JsonProcessingException e) {
			logger.info(e);
		} catch (IOException e) {
			logger.info(e);
		}
		return null;
	}
	
	/**
	 * Selects the day given by shifting now by k through TimeUtility, open at both ends, and keeps
	 * logout records plus successful login records. Results are sorted by date ascending and
	 * grouped by username, so each list keeps chronological order; records with no username are
	 * dropped.
	 */
	public Map<String,List<JsonNode>> getLogoutAndLoginInOneDayForAllUser(int k) throws JsonProcessingException, IOException{
		Map<String,List<JsonNode>> map = new HashMap<String,List<JsonNode>>();
		Date date = new Date();
		String query = "db.getCollection('"+EVENT_LOG_COL+"').find({'"+DATE+"': {$gt:"+TimeUtility.getStartOfDay(TimeUtility.shiftDateByDate(date, k)).getTime()+","
				+ "$lt:"+TimeUtility.getEndOfDay(TimeUtility.shiftDateByDate(date, k)).getTime()+"},"
						+"$or:[{'"+TYPE+"':'"+"auth.logout"+"'},"
						+"{$and:[{'"+TYPE+"':'"+"auth.login"+"'},{'"+STATUS+"':"+Status.SUCCEEDED.getCode()+"}]}]"
								+ "}).sort({'"+DATE+"':1}).toArray();";
		DB db = mongoClient.getDB(dbName);
		ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
		// Runs the shell expression server-side; the array result is turned into text with
		// toString and parsed back by Jackson, so the method depends on that text being valid
		// JSON.
		Object commandResult = db.eval(query);
		JsonNode jsonNode = mapper.readTree(commandResult.toString());

		Iterator<JsonNode> iterator=jsonNode.iterator();
		while(iterator.hasNext()){
			JsonNode node=iterator.next();
			if(node.has(USERNAME)){
				String userName = node.get(USERNAME).asText();
				if(map.containsKey(userName)){
					List<JsonNode> jsonNodes = map.get(userName);
					jsonNodes.add(node);
					map.put(userName, jsonNodes);

				}else{
					List<JsonNode> jsonNodes=new ArrayList<JsonNode>();
					jsonNodes.add(node);
					map.put(userName, jsonNodes);
				}
			}
		}
		return map;
	}
	
	public boolean collectionExists(String collectionName){
		return mongoClient.getDB(dbName).collectionExists(collectionName);
	}
	
	/**
	 * Created on first use with indexes on uid, type and display_string, mirroring the summary
	 * shape from convertToDBObject.
	 */
	private DBCollection getObjectsCollection() {
		DB db = mongoClient.getDB(dbName);
		if (collectionExists(EVENT_LOG_OBJECTS_COL)) {
			return db.getCollection(EVENT_LOG_OBJECTS_COL);
		}
		DBCollection collection = mongoClient.getDB(dbName).createCollection(EVENT_LOG_OBJECTS_COL, null);
		collection.createIndex(new BasicDBObject(UID, 1),
				new BasicDBObject("name", "objectColUidIndex").append("default_language", "none"));
		collection.createIndex(new BasicDBObject(TYPE, 1),
				new BasicDBObject("name", "objectColTypeIndex").append("default_language", "none"));
		collection.createIndex(new BasicDBObject(OBJECT_FILED_DISPLAY_STRING, 1),
				new BasicDBObject("name", "objectColDisplayStringIndex").append("default_language", "none"));
		return collection;
	}

	/**
	 * Keeps one summary per extuid: an existing document with that uid is replaced by the fresh
	 * summary, otherwise a new one is inserted. Null objects and blank extuids are ignored.
	 */
	public void addObjectIfNeeded(BaseEntityInterface object) {

		if (object == null || StringUtils.isBlank(object.getExtuid()))
			return;
		BasicDBObject query = new BasicDBObject();
		DBCollection objectsCollection = getObjectsCollection();
		query.append(UID, object.getExtuid());
		DBCursor obj = objectsCollection.find(query);

		BasicDBObject newObjectVal = new BasicDBObject(UID, object.getExtuid()).append(TYPE, object.getEntityTypeKey())
				.append(OBJECT_FILED_DISPLAY_STRING, object.getDisplayString());

		if (obj.hasNext())
			objectsCollection.update(query, newObjectVal);
		else
			objectsCollection.insert(newObjectVal);

	}
	
	/**
	 * The type must match exactly, while q is matched literally, case-insensitively, anywhere in
	 * uid or display_string. For example, q "a.b" becomes ".*\Qa.b\E.*", which matches "XA.BY" but
	 * not "axb". A null object_type matches summaries with a missing or null type.
	 */
	public ArrayNode findInObjects(String object_type, String q, int pageNumber, int pageSize) {
		DBCollection collection = getObjectsCollection();
		BasicDBObject query = new BasicDBObject();

		query.append(TYPE, object_type);
		BasicDBList or = new BasicDBList();
		final String qReg = ".*" + Pattern.quote(q) + ".*";
		or.add(new BasicDBObject(UID, new BasicDBObject("$regex", qReg).append("$options", "i")));
		or.add(new BasicDBObject(OBJECT_FILED_DISPLAY_STRING,
				new BasicDBObject("$regex", qReg).append("$options", "i")));
		query.append("$or", or);
		return executeQuery(collection, query, pageNumber,pageSize);
	}	
	
	
	public ArrayNode executeAggregateQuery(List<DBObject> aggregatePipeline, AggregationOptions aggregateOptions) {
		return executeAggregateQuery(getEventLogCollection(), aggregatePipeline, aggregateOptions);
	}
		
	/**
	 * Aggregation output is converted without a field remover, so any _id the pipeline emits stays
	 * in the result.
	 */
	public ArrayNode executeAggregateQuery(DBCollection collection, List<DBObject> aggregatePipeline, AggregationOptions aggregateOptions) {
		Cursor cursor = collection.aggregate(aggregatePipeline, aggregateOptions);
		return extractResult(cursor, r-> convertToObjectNode(r));
	}
	
	public ArrayNode executeQuery(BasicDBObject query,int pageNumber,int pageSize) {
		return executeQuery(getEventLogCollection(), query, pageNumber, pageSize);
	}
	
	/**
	 * A null collection yields null rather than an empty array.
	 */
	public ArrayNode executeQuery(DBCollection collection, BasicDBObject query, int pageNumber, int pageSize) 
	{
		if (collection == null){
			return null;
		}
		return getResult_paged(collection, query, pageNumber, pageSize);
	}
	
	/**
	 * Page numbers below 1 are treated as 1. A pageSize of -1 returns every match; otherwise page
	 * 3 of size 20 skips 40 documents and returns up to 20.
	 */
	private ArrayNode getResult_paged(DBCollection objectsCollection, BasicDBObject query, int pageNumber, int pageSize) 
	{
		if (pageNumber < 1) {
			pageNumber = 1;
		}
		DBCursor cursor = objectsCollection.find(query).sort(new BasicDBObject(EventLogDAO.ID_KEY,-1));
		if(pageSize != -1)
			cursor.skip((pageNumber - 1) * pageSize).limit(pageSize);
		// FieldRemover is given ID_KEY and runs on each converted node.
		return extractResult(cursor, r -> convertToObjectNode(r, new ObjectNodeUtils.FieldRemover(EventLogDAO.ID_KEY)));
	}

	/**
	 * Drains the cursor in its own order, so the array keeps the sort applied by the caller.
	 */
	private ArrayNode extractResult(Cursor cursor, Function<DBObject, JsonNode> extractor) {
		ArrayNode output = JsonNodeFactory.instance.arrayNode();
		while (cursor.hasNext()) {
			DBObject res = cursor.next();
			output.add(extractor.apply(res));
		}
		return output;	
	}
	
	/**
	 * Dropping removes the documents and the indexes; getEventLogCollection recreates both on next
	 * use, while the objects collection is left untouched.
	 */
	public void clearAllEventLogs() {
		getEventLogCollection().drop();
	}
	
	/**
	 * The bound is inclusive: deleteBefore(1000) also removes a record dated exactly 1000. Dates
	 * are compared as the epoch millis the add methods store.
	 */
	public void deleteBefore(long date) {
		BasicDBObject dateQuery = new BasicDBObject(EventLogDAO.DATE, new BasicDBObject("$lte", date));
		DBCollection collection = getEventLogCollection();
		collection.remove(dateQuery);
	}
	
	
}
