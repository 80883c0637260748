/*
 * Contract for a tabular result that Jackson writes as three keys: the long totalCount, the row
 * collection items, and the column descriptions fields.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;

import java.util.Collection;

public interface TabularCollectionDTO<T> extends RootDTOConstants, TotalCountDTO {
	@Override
	public abstract @JsonProperty("totalCount") long getTotalCount();

	public abstract @JsonProperty("items") Collection<T> getItems();

	public abstract @JsonProperty("fields") Collection<AbstractFieldInfoDTO<?>> getFields();
}
