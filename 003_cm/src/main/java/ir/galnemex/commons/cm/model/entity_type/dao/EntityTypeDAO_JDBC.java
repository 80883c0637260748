/*
 * Reads and writes rows of the commons_cm.ENTITY_TYPES table with plain JDBC on a connection the
 * caller supplies, copying each row's columns to and from an EntityType. getInstance hands out one
 * lazily created instance. list loads all rows, save inserts a row under a new id computed from
 * the current maximum id, and update rewrites every column except key_ on the row with the
 * object's key. Each SQL failure is logged together with its query and rethrown as an
 * IllegalStateException. The shown code never opens, commits or closes the connection, so
 * transaction control stays with the caller.
 */
package ir.galnemex.commons.cm.model.entity_type.dao;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EntityTypeDAO_JDBC {

	private static final transient Logger logger = Logger.getLogger(EntityTypeDAO_JDBC.class);

	/**
	 * Holds the single instance, which is built by create() on the first get(); the private
	 * constructor keeps other code from making more.
	 */
	private static final transient SynchronizedLazy<EntityTypeDAO_JDBC> syn_instance =
			new AbstractNotNullSynchronizedLazy<EntityTypeDAO_JDBC>() {
				@Override
				public EntityTypeDAO_JDBC create() {
					return new EntityTypeDAO_JDBC();
				}
			};

	public static EntityTypeDAO_JDBC getInstance() {
		return syn_instance.get();
	}

	private EntityTypeDAO_JDBC() {
	}

	/**
	 * Returns all rows with no filter or paging, in whatever order the database yields them; an
	 * empty table gives an empty list rather than null.
	 */
	public List<EntityType> list(Connection conn) {
		List<EntityType> out = new ArrayList<>();
		String query = ("select id , key_ , name , icon , rawJsonSchema , processedJsonSchema , weak, collectionName , hotkey , docxExportTemplate from commons_cm.ENTITY_TYPES where true ;");
		try (PreparedStatement statement = conn.prepareStatement(query)) {
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				EntityType et = new EntityType();
				et.setId(result.getLong("id"));
				et.setKey(result.getString("key_"));
				et.setName(result.getString("name"));
				et.setIcon(result.getString("icon"));
				et.setRawJsonSchema(result.getString("rawJsonSchema"));
				et.setProcessedJsonSchema(result.getString("processedJsonSchema"));
				// JDBC getBoolean returns false when the column is SQL NULL.
				et.setWeak(result.getBoolean("weak"));
				et.setCollectionName(result.getString("collectionName"));
				et.setHotkey(result.getString("hotkey"));
				et.setDocxExportTemplate(result.getString("docxExportTemplate"));
				out.add(et);
			}
		} catch (SQLException e) {
			logger.error("Failed to execute query: " + query, e);
			// Callers receive an unchecked exception instead of a partly filled list.
			throw new IllegalStateException(e);
		}
		return out;
	}

	public Long save(Connection conn, EntityType obj) {
		// The new id is the current maximum plus one. For example, a maximum of 7 gives 8. On an
		// empty table, max(id) is SQL NULL and getLong returns 0, so the first row gets id 1.
		// Reading the maximum and inserting happen as two separate statements.
		Long newId = getMaxEntityTypeId(conn) + 1;
		String query = ("insert into commons_cm.ENTITY_TYPES(id , key_ , name , icon , rawJsonSchema , processedJsonSchema , weak , collectionName , hotkey , docxExportTemplate) values (? , ? , ? , ? , ? , ? , ? , ? , ? , ?);");
		logger.debug("executing : " + query);
		// This is logged before the insert runs, so it still appears when the insert then fails.
		logger.info("New EntityType added with key = '" + obj.getKey() + "'");
		try (PreparedStatement statement = conn.prepareStatement(query);) {
			// null values are stored as the text 'null'
			statement.setLong(1, newId);
			statement.setString(2, String.valueOf(obj.getKey()));
			statement.setString(3, String.valueOf(obj.getName()));
			statement.setString(4, String.valueOf(obj.getIcon()));
			statement.setString(5, String.valueOf(obj.getRawJsonSchema()));
			statement.setString(6, String.valueOf(obj.getProcessedJsonSchema()));
			statement.setBoolean(7, obj.isWeak());
			statement.setString(8, String.valueOf(obj.getCollectionName()));
			statement.setString(9, String.valueOf(obj.getHotkey()));
			statement.setString(10, String.valueOf(obj.getDocxExportTemplate()));
			statement.execute();
		} catch (SQLException e) {
			logger.error("Failed to execute query: " + query, e);
			throw new IllegalStateException(e);
		}
		return newId;
	}

	/**
	 * Rows are matched on key_, and the key itself is never changed here. If no row has that key,
	 * nothing is updated and no error is raised.
	 */
	public void update(Connection conn, EntityType obj) {
		String query = ("update commons_cm.ENTITY_TYPES set name = ? , icon = ? , rawJsonSchema = ? , processedJsonSchema = ? , weak = ? , collectionName = ? , hotkey = ? , docxExportTemplate = ? where key_ = ?;");
		logger.debug("executing : " + query);
		logger.info("New EntityType updated with key = '" + obj.getKey() + "'");
		try (PreparedStatement statement = conn.prepareStatement(query);) {
			// null values are stored as the text 'null'
			statement.setString(1, String.valueOf(obj.getName()));
			statement.setString(2, String.valueOf(obj.getIcon()));
			statement.setString(3, String.valueOf(obj.getRawJsonSchema()));
			statement.setString(4, String.valueOf(obj.getProcessedJsonSchema()));
			statement.setBoolean(5, obj.isWeak());
			statement.setString(6, String.valueOf(obj.getCollectionName()));
			statement.setString(7, String.valueOf(obj.getHotkey()));
			statement.setString(8, String.valueOf(obj.getDocxExportTemplate()));
			statement.setString(9, String.valueOf(obj.getKey()));
			statement.execute();
		} catch (SQLException e) {
			logger.error("Failed to execute query: " + query, e);
			throw new IllegalStateException(e);
		}
	}

	private Long getMaxEntityTypeId(Connection conn) {
		String query = "select max(id) as m from commons_cm.ENTITY_TYPES";
		logger.info("executeQuery: " + query);
		try (PreparedStatement stmt = conn.prepareStatement(query);
			ResultSet res = stmt.executeQuery()) {
			// An aggregate query without GROUP BY yields exactly one row under SQL, so next() is
			// expected to succeed even on an empty table.
			if (res.next()) {
				return res.getLong("m");
			} else {
				throw new IllegalStateException("The query doesn't returned anything: " + query);
			}
		} catch (SQLException e) {
			logger.error("Failed to execute query: " + query, e);
			throw new IllegalStateException(e);
		}
	}

}
