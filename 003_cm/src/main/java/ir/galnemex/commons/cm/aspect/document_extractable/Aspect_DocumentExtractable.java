/*
 * Marks entities for text extraction by writing the READY code of ExtractState into this aspect's
 * property whenever an entity is added or edited. The DAO later reads that code to find entities
 * that are waiting for extraction.
 */
package ir.galnemex.commons.cm.aspect.document_extractable;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.document_extractable.model.logic.ExtractState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;

public class Aspect_DocumentExtractable extends AbstractAspect {
	public static final String ASPECT_NAME = "document_extractable";

	@Override
	public String getName() {
		return ASPECT_NAME;
	}
	
	/**
	 * Returns false for every property.
	 */
	public boolean canExtract(PropertyInstance propertyInstance){
		return false;
	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		// Writing READY before calling the parent hook lets
		// getOneReadyEntityInstanceAndSetStateExtracting find the entity after an add or an edit,
		// whatever state it held before.
		entityInstance.set(this.getPropertyName(), ExtractState.READY.getValue());
		super.onBeforeAddEntityInstance(entityInstance);
	}
	
	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		newEntityInstance.set(this.getPropertyName(), ExtractState.READY.getValue());
		super.onBeforeEditEntityInstance(oldEntityInstance, newEntityInstance);
	}
	
}
