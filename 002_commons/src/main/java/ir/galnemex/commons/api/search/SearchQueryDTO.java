/*
 * Request body for a search: a list of raw JSON restriction objects, left unparsed for
 * SearchQueryConverter to interpret through a FieldInfoContext, and a list of typed order entries.
 * Either list may be null, and toString prints both.
 */
package ir.galnemex.commons.api.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public class SearchQueryDTO {

	private List<ObjectNode> restrictions;
	private List<SimpleOrderEntryDTO> orders;

	@JsonProperty
	public List<ObjectNode> getRestrictions() {
		return restrictions;
	}

	public void setRestrictions(List<ObjectNode> restrictions) {
		this.restrictions = restrictions;
	}

	@JsonProperty
	public List<SimpleOrderEntryDTO> getOrders() {
		return orders;
	}

	public void setOrders(List<SimpleOrderEntryDTO> orders) {
		this.orders = orders;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName()).append("{").append("restrictions: ")
				.append(restrictions).append(", ").append("orders: ").append(orders).append("}").toString();
	}
}
