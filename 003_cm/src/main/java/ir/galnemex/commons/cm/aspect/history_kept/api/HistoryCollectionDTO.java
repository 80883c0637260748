/*
 * Carries one page of history diffs together with the count of all matching diffs and a map from
 * snapshot revision to processed schema, which Jackson writes under the name entityTypes. It
 * offers no field descriptions and returns null for them.
 */
package ir.galnemex.commons.cm.aspect.history_kept.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.TabularCollectionDTO;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

class HistoryCollectionDTO
		implements
			TabularCollectionDTO<EntityInstanceDiff> {

	private Long total;
	private HashMap<Integer, String> info;
	private Collection<EntityInstanceDiff> items;

	@Override
	public long getTotalCount() {
		return total;
	}

	@Override
	public Collection<EntityInstanceDiff> getItems() {
		return items;
	}

	@Override
	public Collection<AbstractFieldInfoDTO<?>> getFields() {
		return null;
	}

	@JsonProperty("entityTypes")
	public HashMap<Integer, String> getEntityTypes() throws EntityTypeNotFoundException {
		return info;
	}

	public HistoryCollectionDTO(List<EntityInstanceDiff> items, int total, HashMap<Integer, String> info) {
		// The int count from the service is widened to the long that getTotalCount returns.
		this.total = (long) total;
		this.info = info;
		this.items = items;
	}

}
