/*
 * Prints ten identifiers from a counter-based generator set up with prefix "a_" and three-digit
 * padding, so the output runs a_000 through a_009.
 */
package ir.galnemex.commons.model.uid;

import ir.galnemex.commons.cli.StandardIOConsole;

import java.io.PrintStream;

public class TestUidGenerator {

	private TestUidGenerator() {}

	public static void main(String[] args) {
		// Setting this to false makes the demo print random UUID strings instead.
		final boolean deterministic = true;
		UidGenerator uidGenerator;
		if (deterministic) {
			UidGenerator_Deterministic uidGenerator0 = new UidGenerator_Deterministic();
			uidGenerator0.setPrefix("a_");
			uidGenerator0.setNumberPadding(3);
			uidGenerator = uidGenerator0;
		} else
			uidGenerator = new UidGenerator_Random();
		PrintStream out = StandardIOConsole.getInstance().getStandardOutput();
		for (int i = 0; i < 10; i++)
			out.println(uidGenerator.generateUid());
	}

}
