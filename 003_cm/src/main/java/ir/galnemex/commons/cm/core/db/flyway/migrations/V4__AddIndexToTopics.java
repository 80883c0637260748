/*
 * Sets indexInParent for every topic that has a parent. Siblings are numbered 0, 1, 2… in the
 * order the unordered select returns them. A map from parent id to the last index given out keeps
 * a separate counter for each parent.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V4__AddIndexToTopics implements JdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {

		Statement stmt = null;
		String query = "select * from commons_cm.TOPICS ";
		PreparedStatement tmp;
		try {
			stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			Map<Long, Integer> map = new HashMap<Long, Integer>();

			while (rs.next()) {
				// getLong returns 0 for SQL NULL, so topics with a null or zero parent are both
				// skipped below.
				long parentId = rs.getLong("parentTopicId");
				long id = rs.getLong("id");
				if (parentId == 0)
					continue;
				System.out.println("id " + parentId);
				// Example: rows with parents 5, 5, 9, 5 get indices 0, 1, 0, 2.
				if (map.containsKey(parentId)) {
					map.put(parentId, map.get(parentId) + 1);
				} else {
					map.put(parentId, 0);
				}
				tmp = connection.prepareStatement("update commons_cm.TOPICS set indexInParent=? where id = ?");
				tmp.setLong(1, map.get(parentId));
				tmp.setLong(2, id);
				tmp.execute();
				tmp.close();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}

		finally {
			if (stmt != null) {
				stmt.close();
			}
		}

	}
}
