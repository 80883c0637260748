/*
 * One sort instruction from a client: an external field name and a direction string that must be
 * "asc" or "des", defaulting to ascending.
 */
package ir.galnemex.commons.api.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.model.order.OrderDirection;

public class SimpleOrderEntryDTO {

	private String field;
	private static final String ASC = "asc";
	private static final String DESC = "des";

	@JsonProperty
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	private String dir = ASC;

	@JsonProperty
	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		// Null is rejected as well, since it equals neither constant; "desc" also throws.
		if (!ASC.equals(dir) && !DESC.equals(dir))
			throw new IllegalArgumentException("invalid order direction");
		this.dir = dir;
	}

	public OrderDirection getOrderDirection() {
		// Passes true for "asc" and false for "des"; OrderDirection maps that flag to a direction.
		return OrderDirection.valueOf(ASC.equals(getDir()));
	}
}
