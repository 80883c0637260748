/*
 * Mutable holder of one long total count, returned through the TotalCountDTO getter and
 * replaceable by the setter.
 */
package ir.galnemex.commons.api.dto;

public class SimpleTotalCountDTO implements TotalCountDTO {
	private long totalCount;

	public SimpleTotalCountDTO(long totalCount) {
		super();
		this.totalCount = totalCount;
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
