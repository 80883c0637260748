/*
 * Runs the statements in the classpath resource InitialV1.sql, split on every semicolon, after
 * replacing each $UID marker in them with a random uid.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.model.uid.UidGenerator_Random;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Scanner;

public class V2__InitialData extends BaseJdbcMigration {

	final static private String UID_SIGN = "$UID";

	@Override
	public void migrate(Connection connection) throws Exception {

		UidGenerator_Random random = new UidGenerator_Random();
		InputStream resourceAsStream = V2__InitialData.class.getResourceAsStream("InitialV1.sql");
		Scanner sc = new Scanner(resourceAsStream);
		try {
			sc.useDelimiter(";");
			while (sc.hasNext()) {
				String command = sc.next();
				// replace swaps all markers in one statement for the same uid, while each
				// statement gets a newly generated one.
				command = command.replace(UID_SIGN, ((UidGenerator) random).generateUid());
				PreparedStatement statement = connection.prepareStatement(command);
				try {
					statement.execute();
				} finally {
					statement.close();
				}

			}
		} finally {
			sc.close();
		}

	}

}
