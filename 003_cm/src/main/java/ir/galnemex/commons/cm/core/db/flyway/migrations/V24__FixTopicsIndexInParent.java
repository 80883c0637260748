/*
 * Renumbers indexinparent for every child topic so siblings under each parent hold consecutive
 * positions from 0: non-deleted topics first in their old order, deleted ones after. The work runs
 * in three passes. It loads rows that have a parent, grouped by parent id, then sorts and
 * renumbers them in memory, then writes each new index back with one UPDATE per row.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.flywaydb.core.api.migration.jdbc.JdbcMigration;

public class V24__FixTopicsIndexInParent implements JdbcMigration {

	@Override
	public void migrate(Connection connection) throws Exception {
		HashMap<Integer, List<Node>> nm = getAllNodes(connection);
		sortAndChangeHash(nm);
		updateSortedNodes(connection, nm);
	}

	public HashMap<Integer, List<Node>> getAllNodes(Connection connection) throws SQLException {
		HashMap<Integer, List<Node>> nm = new HashMap<Integer, List<Node>>();
		String query = "SELECT id, deleted, parentid, indexinparent from commons_cm.TOPICS where parentid IS NOT NULL;";
		try (Statement stmt = connection.createStatement();
				ResultSet res  = stmt.executeQuery(query)) {
			while (res.next()) {
				int id = res.getInt("id");
				boolean isDeleted = res.getBoolean("deleted");
				int parent = res.getInt("parentid");
				int index = res.getInt("indexinparent");
				// The first row seen for a parent creates that parent's sibling list.
				if (nm.get(parent) == null)
					nm.put(parent, new ArrayList<>());
				nm.get(parent).add(new Node(id, isDeleted, parent, index));
			}
		}
		return nm;
	}

	private static void sortAndChangeHash(HashMap<Integer, List<Node>> nm) {
		for(List<Node> nodes: nm.values()){
			Collections.sort(nodes);
			// Example: siblings (live, 3), (deleted, 0) and (live, 7) sort to live 3, live 7,
			// deleted 0 and get indices 0, 1 and 2.
			for(int i=0 ; i<nodes.size() ;i++){
				nodes.get(i).setIndex(i);
			}
		}
	}

	public void updateSortedNodes(Connection connection, HashMap<Integer, List<Node>> nm) throws SQLException{
		// Every loaded node is written back, even when its index did not change.
		for(List<Node> nodes: nm.values()){
			for(Node node : nodes) {
				String query = "UPDATE commons_cm.TOPICS SET indexinparent = ? WHERE id = ?" ;
				try (PreparedStatement pstm = connection.prepareStatement(query)) {
					pstm.setInt(1, node.getIndex());
					pstm.setInt(2, node.getId());
					pstm.execute();
				}
			}
		}
	}

}
