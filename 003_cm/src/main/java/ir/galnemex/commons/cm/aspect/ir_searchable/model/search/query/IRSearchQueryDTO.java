package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.SearchQueryDTO;

/**
 * DTO representation of search query. Used for converting api data types to IRSearchQuery objects.
 */
public class IRSearchQueryDTO extends SearchQueryDTO {

	/**
	 * Raw JSON. Only baseQuery.composition is read by IRSearchQueryConvertor.
	 */
	private ObjectNode ir_search;

	@JsonProperty
	public ObjectNode getIRSearch() {
		return ir_search;
	}

	public void setIRSearch(ObjectNode ir_search) {
		this.ir_search = ir_search;
	}

}
