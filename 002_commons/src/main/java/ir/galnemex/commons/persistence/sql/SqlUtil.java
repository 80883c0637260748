package ir.galnemex.commons.persistence.sql;

/**
 * Builds the text of plain SQL statements. Values are written as they are, so a value that comes
 * from outside must be a {@code ?} placeholder bound on the prepared statement.
 */
public class SqlUtil {

	private SqlUtil() {
	}

	/**
	 * @return {@code INSERT INTO table (col1, col2) } to be followed by {@link #values(String[])}.
	 */
	public static String insertIntoTable(String table, String... columns) {
		return "INSERT INTO " + table + " (" + join(columns) + ") ";
	}

	/**
	 * @return {@code VALUES tuple1, tuple2} of tuples made by {@link #tuple(Object[])}.
	 */
	public static String values(String[] tuples) {
		return "VALUES " + join(tuples);
	}

	/**
	 * @return {@code (value1, value2)}
	 */
	public static String tuple(Object[] values) {
		return "(" + join(values) + ")";
	}

	private static String join(Object[] items) {
		StringBuilder res = new StringBuilder();
		for (Object item : items) {
			if (res.length() > 0)
				res.append(", ");
			res.append(item);
		}
		return res.toString();
	}

}
