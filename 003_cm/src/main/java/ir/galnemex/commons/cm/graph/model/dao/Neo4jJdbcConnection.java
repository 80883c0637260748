/*
 * Wraps one JDBC connection to Neo4j. It is opened in the constructor and used by every query and
 * update. Any connection error is logged and rethrown as a RuntimeException. Both query methods
 * leave their statement open so the returned ResultSet stays usable, while executeUpdate closes
 * its statement at once.
 */
package ir.galnemex.commons.cm.graph.model.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.restlet.resource.ResourceException;

public class Neo4jJdbcConnection {

	private static final transient Logger logger = Logger.getLogger(Neo4jJdbcConnection.class);
	private final Connection conn;

	public Neo4jJdbcConnection(String url, String username, String password) {
		try {
			Class.forName("org.neo4j.jdbc.Driver");
			this.conn = DriverManager.getConnection(url.replace("http://", "jdbc:neo4j://"), username, password);
		} catch (SQLException | ClassNotFoundException | ResourceException e) {
			logger.error("Cannot connect to graph database");
			throw new RuntimeException(e);
		}

	}

	public ResultSet executeQuery(String query) {
		try {
			PreparedStatement statement = this.conn.prepareStatement(query);
			// SQL errors from here and the other methods become unchecked RuntimeExceptions.
			return statement.executeQuery();
		} catch (SQLException e) {
			throw new RuntimeException("error executing cypher query.", e);
		}

	}

	public void executeUpdate(String query) {
		try (PreparedStatement statement = this.conn.prepareStatement(query)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("error executing cypher update", e);
		}

	}

	// The statement stays open so the returned result set remains usable; the caller closes it
	public ResultSet executeQuery(String query, Object... injectionParameters) {
		try {
			PreparedStatement statement = this.conn.prepareStatement(query);
			// An empty varargs array binds nothing. Only an explicit null array skips the call.
			if (injectionParameters != null) {
				setInjectionParameters(statement, injectionParameters);
			}
			ResultSet result = statement.executeQuery();
			return result;
		} catch (SQLException e) {
			throw new RuntimeException("error executing cypher query.", e);
		}

	}

	private void setInjectionParameters(PreparedStatement statement, Object[] params) throws SQLException {
		// JDBC parameter indexes start at 1, so the first array element binds to the first
		// placeholder.
		int index = 1;
		for (Object param : params) {
			statement.setObject(index, param);
			index++;
		}
	}

}
