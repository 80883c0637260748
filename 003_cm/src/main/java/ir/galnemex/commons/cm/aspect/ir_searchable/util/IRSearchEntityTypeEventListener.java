/*
 * Listens to entity type lifecycle events and, for types carrying the ir_searchable aspect, flags
 * the type's search mapping as dirty through the status manager, keyed by the type's key. This
 * happens after an add or edit and before a delete, and IRSearchIndexer rebuilds flagged mappings
 * on its next pass.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.logic.IRSearchEntityTypeMappingStatusManager;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeEventListener;

import org.springframework.beans.factory.annotation.Autowired;

public class IRSearchEntityTypeEventListener implements EntityTypeEventListener {
    @Autowired
    IRSearchEntityTypeMappingStatusManager IRSearchEntityTypeMappingStatusManager_instance;

    @Override
    public void onBeforeAdd(EntityType input) {
    }

    @Override
    public void onAfterAdd(EntityType input) {
        // Types without the ir_searchable aspect are ignored, so their mappings are never flagged.
        if (input.hasAspect("ir_searchable")) {
            IRSearchEntityTypeMappingStatusManager_instance.setEntityTypeDirtyState(input.getKey(), true);
        }

    }

    @Override
    public void onBeforeEdit(EntityType input) {
    }

    @Override
    public void onAfterEdit(EntityType input) {
        if (input.hasAspect("ir_searchable")) {
            IRSearchEntityTypeMappingStatusManager_instance.setEntityTypeDirtyState(input.getKey(), true);
        }

    }

    @Override
    public void onBeforeDelete(EntityType input) {
        // Flagged before the delete runs, while the type and its aspect can still be read from the
        // input.
        if (input.hasAspect("ir_searchable")) {
            IRSearchEntityTypeMappingStatusManager_instance.setEntityTypeDirtyState(input.getKey(), true);
        }
    }

}
