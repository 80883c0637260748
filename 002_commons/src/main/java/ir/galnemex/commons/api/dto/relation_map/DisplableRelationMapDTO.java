/*
 * Converts between a RelationMap of entities to boolean flags and a flat list of item DTOs keyed
 * by each entity's external uid. loadFrom copies every entry out into items, and saveTo writes the
 * items' flags back into an existing map whose keys are matched by uid. Jackson writes and reads
 * the object as that bare item list.
 */
package ir.galnemex.commons.api.dto.relation_map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import ir.galnemex.commons.model.UIDAndDisplayStringProvider;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.relation_map.RelationMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DisplableRelationMapDTO<T extends UIDAndDisplayStringProvider> {

	/**
	 * Each item carries an entity's external uid, its display string as title, and its flag;
	 * loadFrom replaces the whole collection.
	 */
	private Collection<RelationMapItemDTO<T>> items;

	public void setItems(Collection<RelationMapItemDTO<T>> items) {
		this.items = items;
	}

	@JsonValue
	public Collection<RelationMapItemDTO<T>> getItems() {
		return items;
	}

	@JsonCreator
	public DisplableRelationMapDTO(Collection<RelationMapItemDTO<T>> items) {
		this.setItems(items);
	}

	public DisplableRelationMapDTO() {
		super();
	}

	public void loadFrom(RelationMap<T> map) {
		items = new ArrayList<RelationMapItemDTO<T>>(map.size());
		for (RelationMap<T>.Entry e : SimpleJava.wrapNotNull(map
				.getEntryList())) {
			RelationMapItemDTO<T> item = new RelationMapItemDTO<T>(e.getKey()
					.getExtuid(), e.getKey().getDisplayString(), e.getValue());
			items.add(item);
		}
	}

	public void saveTo(RelationMap<T> map) {
		Map<String, T> allItems = new HashMap<String, T>(map.size());
		for (T key : SimpleJava.wrapNotNull(map.keySet())) {
			allItems.put(key.getExtuid(), key);
		}
		for (RelationMapItemDTO<T> item : SimpleJava.wrapNotNull(items)) {
			map.put(allItems.get(item.getUid()), item.isActive());
		}
	}
}
