/*
 * Marks entity instances as needing search re-indexing. Before each add, edit or delete, it stores
 * a serialized IRSearchData with state DIRTY under the property named by getPropertyName(), then
 * hands the instance to the base aspect's hook. This overwrites any earlier value of that
 * property.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.IRSearchData;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.util.jackson.JacksonUtils;

public class Aspect_IRSearchable extends AbstractAspect {

	public static final String ASPECT_NAME = "ir_searchable";
	public static final String PROPERTY_NAME = "@ir_searchable";

	@Override
	public String getName() {
		return ASPECT_NAME;
	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance newEntityInstance) {
		// Set aspect property value on new EntityInstance
		newEntityInstance.set(getPropertyName(), JacksonUtils.serializeObjectAsJsonNode(new IRSearchData(SearchState.DIRTY)));
		// The flag is written before the base hook runs, so the base logic and any later step see
		// the instance already marked DIRTY.
		super.onBeforeAddEntityInstance(newEntityInstance);
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance previousEntityInstance, EntityInstance newEntityInstance) {
		// Set aspect property value on EntityInstance
		newEntityInstance.set(getPropertyName(), JacksonUtils.serializeObjectAsJsonNode(new IRSearchData(SearchState.DIRTY)));
		// Only the new instance is flagged; the previous instance is passed through untouched.
		super.onBeforeEditEntityInstance(previousEntityInstance, newEntityInstance);
	}

	@Override
	public void onBeforeDeleteEntityInstance(EntityInstance markedEntityInstance) {
		// Set aspect property value on EntityInstance
		markedEntityInstance.set(getPropertyName(), JacksonUtils.serializeObjectAsJsonNode(new IRSearchData(SearchState.DIRTY)));
		super.onBeforeDeleteEntityInstance(markedEntityInstance);
	}
}
