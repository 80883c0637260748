/*
 * Builds identifiers as prefix, then a sequential number, then suffix, with the number optionally
 * zero-padded to a fixed width.
 */
package ir.galnemex.commons.model.uid;

public class UidGenerator_Deterministic implements UidGenerator {

	private String prefix = "";

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	private String suffix = "";

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	private int numberPadding = 0;

	public int getNumberPadding() {
		return numberPadding;
	}

	public void setNumberPadding(int numberPadding) {
		this.numberPadding = numberPadding;
	}

	private long counter = 0;

	public synchronized long getCounter() {
		return counter;
	}

	public synchronized void setCounter(long counter) {
		this.counter = counter;
	}

	/**
	 * Post-increment returns the current value and advances it under the lock, so concurrent
	 * callers get distinct numbers until the counter is reset.
	 */
	private synchronized long nextNumber() {
		return counter++;
	}

	private String formatNumber(long x) {
		int pad = getNumberPadding();
		// With padding 3, 7 becomes 007; longer numbers are not cut, and a width of zero or less
		// gives plain digits.
		return pad > 0 ? String.format("%0" + pad + "d", x) : String.valueOf(x);
	}

	@Override
	public String generateUid() {
		return getPrefix() + formatNumber(nextNumber()) + getSuffix();
	}

}
