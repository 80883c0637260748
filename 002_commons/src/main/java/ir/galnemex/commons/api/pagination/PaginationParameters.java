/*
 * Binds the start and len query parameters of a JAX-RS request and passes them to PaginationUtil,
 * which turns them into a non-negative start and a bounded length.
 */
package ir.galnemex.commons.api.pagination;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.tuple.Pair;

public class PaginationParameters {
	
	public static final String PARAM__START = "start";
	
	public static final String PARAM__LENGTH = "len";
	
	@QueryParam(PARAM__START)
	@DefaultValue("0")
	private long start;
	
	/**
	 * Has no default, so null marks an absent parameter and callers can supply their own default
	 * length.
	 */
	@QueryParam(PARAM__LENGTH)
	private Integer length;
	
	public long getGivenStart() {
		return start;
	}
	
	/**
	 * Null means unspecified
	 */
	public Integer getGivenLength() {
		return length;
	}

	public Pair<Long, Integer> getValidRange(int defaultListLength, int maxListLength) {
		return PaginationUtil.getValidRange(getGivenStart(), getGivenLength(), defaultListLength, maxListLength);
	}

	/**
	 * Clamps only the start; unlike getValidRange, a negative start does not shorten anything
	 * here.
	 */
	public long getValidStart() {
		return PaginationUtil.getValidStart(getGivenStart());
	}

	public int getValidLength(int defaultListLength, int maxListLength) {
		return PaginationUtil.getValidLength(getGivenStart(), getGivenLength(), defaultListLength, maxListLength);
	}

	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
				+ "start: " + getGivenStart() + ", "
				+ "length: " + getGivenLength() + "}";
	}
	
}
