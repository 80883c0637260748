/*
 * Turns a requested list window into one that begins at a non-negative position and respects an
 * optional maximum length; getValidRange and getValidLength run the same steps, and the latter
 * returns only the length.
 */
package ir.galnemex.commons.api.pagination;

import org.apache.commons.lang3.tuple.Pair;

public class PaginationUtil {
	
	private static final int MIN_LENGTH = 0;
	
	private static final long MIN_START = 0;
	
	/**
	 * Example: start -3 and length 10 give end 7, so the result is start 0 and length 7, keeping
	 * just the part of the window from position 0 on.
	 */
	public static Pair<Long, Integer> getValidRange(long start, Integer givenLength, int defaultListLength, int maxListLength) {
		int length = givenLength == null ? defaultListLength : givenLength;
		if (length < MIN_LENGTH) length = MIN_LENGTH;
		if (start >= MIN_START) {
		} else { // In case of negative start
			long end = start + length;
			// A window that ends at or before 0 covers nothing, so length becomes 0; otherwise end
			// is below length and fits in an int.
			if (end <= MIN_LENGTH)
				length = MIN_LENGTH;
			else
				length = (int) end;
			start = MIN_START;
		}
		// A maxListLength of 0 or less disables the cap.
		if (maxListLength > 0 && length > maxListLength)
			length = maxListLength;
		return Pair.of(start, length);
	}
	
	public static long getValidStart(long start) {
		return start >= MIN_START ? start : MIN_START;
	}
	
	public static int getValidStart(int start) {
		return start >= MIN_START ? start : (int)MIN_START;
	}
	
	public static int getValidLength(long start, Integer givenLength, int defaultListLength, int maxListLength) {
		int length = givenLength == null ? defaultListLength : givenLength;
		if (length < MIN_LENGTH) length = MIN_LENGTH;
		if (start >= MIN_START) {
		} else { // In case of negative start
			long end = start + length;
			if (end <= MIN_LENGTH)
				length = MIN_LENGTH;
			else
				length = (int) end;
		}
		if (maxListLength > 0 && length > maxListLength)
			length = maxListLength;
		return length;
	}
	
}
