/*
 * Listens to entity type lifecycle events. Only after a type is added does it ask the graph
 * manager to create an index keyed on that type's key; every other event hook is empty.
 */
package ir.galnemex.commons.cm.graph.model;

import ir.galnemex.commons.cm.graph.model.logic.GraphMgrInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeEventListener;

import org.springframework.beans.factory.annotation.Autowired;

public class IndexCreator implements EntityTypeEventListener {

	@Autowired
	private GraphMgrInterface graphMgr;

	@Override
	public void onBeforeAdd(EntityType entityType) {
	}

	@Override
	public void onAfterAdd(EntityType entityType) {
		graphMgr.createIndexForEntityType(entityType.getKey());
	}

	@Override
	public void onBeforeEdit(EntityType entityType) {
	}

	@Override
	public void onAfterEdit(EntityType entityType) {
	}

	@Override
	public void onBeforeDelete(EntityType entityType) {
	}

}
