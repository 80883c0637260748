/*
 * Decides whether an entity type's search mapping is marked dirty, and records changes to that
 * mark, on top of the status DAO injected by Spring. A key seen for the first time is stored as
 * dirty when it is queried, or with the given state when it is set, so later calls find a record.
 * Both entry points are synchronized on this manager, so a lookup and the insert or update that
 * follows it do not interleave with other threads using the same instance.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.logic;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.dao.IRSearchEntityTypeMappingStatusDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

import org.springframework.beans.factory.annotation.Autowired;

public class IRSearchEntityTypeMappingStatusManager {

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // fields
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    @Autowired
    IRSearchEntityTypeMappingStatusDAO IRSearchEntityTypeMappingStatusDAO_instance;

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // queries functions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public boolean isMappingDirty(EntityType entityType) {
        // Delegates by the entity type's key; a null entityType throws NullPointerException here.
        return isMappingDirty(entityType.getKey());
    }

    /**
     * The lock makes the read and the possible first-time insert one step for this instance, so
     * two threads cannot both see null and each insert a record.
     */
    private synchronized boolean isMappingDirty(String entityTypeKey) {

        Boolean state = IRSearchEntityTypeMappingStatusDAO_instance.getMappingState(entityTypeKey);
        if (state == null) {
            // first time
            IRSearchEntityTypeMappingStatusDAO_instance.add(entityTypeKey, true);
            // A new key counts as dirty: the first query for a key such as "article" stores
            // isDirty=true and returns true.
            return true;
        }
        return state;

    }

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // action functions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public synchronized void setEntityTypeDirtyState(String entityTypeKey, boolean state) {
        // Reads first so that a request that would not change the stored state causes no write.
        Boolean databaseState = IRSearchEntityTypeMappingStatusDAO_instance.getMappingState(entityTypeKey);
        if (databaseState == null) {
            // first time
            IRSearchEntityTypeMappingStatusDAO_instance.add(entityTypeKey, state);
        } else if (databaseState != state) {
            // state is a primitive, so databaseState is unboxed and compared by value: stored true
            // with requested false writes an update, while stored true with requested true writes
            // nothing.
            IRSearchEntityTypeMappingStatusDAO_instance.update(entityTypeKey, state);
        }
    }

}
