/*
 * Contract exposing one long count, serialized under the JSON key totalCount.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface TotalCountDTO extends RootDTOConstants {
	public abstract @JsonProperty("totalCount") long getTotalCount();
}
