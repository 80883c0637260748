/*
 * Evaluates integer expressions of decimal literals joined by +, -, * and /, with * and / binding
 * tighter and each level folding left to right, so "2+3*4" gives 14 and "8-3-2" gives 3. A scanner
 * reads one token ahead into token, setting currLong for numbers; getE, getT and getF consume
 * tokens by precedence, and parse then requires the end marker '$'. Errors inside travel as an
 * unchecked exception carrying the position, which parseLong turns into its checked
 * ParseException.
 */
package ir.galnemex.commons.util.string;

import org.apache.commons.lang.ArrayUtils;

public class LongExpressionParser {

	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException() {
			super();
		}

		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}

		public ParseException(String message) {
			super(message);
		}

		public ParseException(Throwable cause) {
			super(cause);
		}
	}

	public class PrivateParseException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public PrivateParseException(String message, Throwable cause) {
			super(message, cause);
		}

		public PrivateParseException(String message) {
			super(message);
		}

		public PrivateParseException(Throwable cause) {
			super(cause);
		}

		/**
		 * Reads the parser's position when the exception is created, which is the position
		 * reported in the message.
		 */
		private long head = LongExpressionParser.this.head;

		public long getHead() {
			return head;
		}
	}

	private static boolean isIn(String x, String... set) {
		return ArrayUtils.contains(set, x);
	}

	private static boolean isIn(char c, char... set) {
		return ArrayUtils.contains(set, c);
	}

	private static boolean isIn(char c, String set) {
		return isIn(c, set.toCharArray());
	}

	private char[] exp;
	private String token;
	private int head;
	private long currLong;

	private char getChar() {
		// '$' stands for the end of input, so the scanning loops stop there without separate
		// bounds checks.
		return head < exp.length ? exp[head] : '$';
	}

	private char nextChar() {
		return head < exp.length ? exp[head++] : '$';
	}

	private void eatWhite() {
		while (Character.isWhitespace(getChar())) {
			head++;
		}
	}

	private String scanner() {
		eatWhite();
		if (isIn(getChar(), "$+-*/")) {
			return "" + nextChar();
		} else if (Character.isDigit(getChar())) {
			String s = "";
			while (Character.isDigit(getChar())) {
				s += nextChar();
			}
			try {
				currLong = Long.parseLong(s);
				return "long";
			} catch (NumberFormatException e) {
				throw new PrivateParseException(e);
			}
		}
		// Only reached with input left, since an exhausted input yields '$' above.
		throw new PrivateParseException("Unknown token starting with "
				+ exp[head]);
	}

	/**
	 * Returns the token just consumed so callers learn which operator they passed.
	 */
	private String advance() {
		String prev = token;
		token = scanner();
		return prev;
	}

	private LongExpressionParser(String exp) {
		this.exp = exp.toCharArray();
		this.head = 0;
		advance();
	}

	private long getF() {
		// Matches by reference the interned "long" literal that scanner returns.
		if (token == "long") {
			long res = currLong;
			advance();
			return res;
		}
		throw new PrivateParseException("Unexpected token: " + token);
	}

	private long getT() {
		long f = getF();
		while (isIn(token, "*", "/")) {
			String ctok = advance();
			long f2 = getF();
			if ("*".equals(ctok)) {
				f *= f2;
			} else {
				// Integer division truncates, so "7/2" gives 3; a zero divisor throws
				// ArithmeticException, which parseLong does not wrap.
				f /= f2;
			}
		}
		return f;
	}

	private long getE() {
		long t = getT();
		while (isIn(token, "+", "-")) {
			String ctok = advance();
			long t2 = getT();
			if ("+".equals(ctok)) {
				t += t2;
			} else {
				t -= t2;
			}
		}
		return t;
	}

	private long parse() {
		long e = getE();
		if (!"$".equals(token)) {
			throw new PrivateParseException("Unexpected token: " + token);
		}
		return e;
	}

	public static long parseLong(String exp) throws ParseException {
		try {
			return new LongExpressionParser(exp).parse();
		} catch (PrivateParseException e) {
			// For "1+x" the scanner stops at 'x', so the message reads "Parse error at char 2"; an
			// empty string fails at char 0.
			throw new ParseException("Parse error at char " + e.getHead(), e);
		}
	}

}
