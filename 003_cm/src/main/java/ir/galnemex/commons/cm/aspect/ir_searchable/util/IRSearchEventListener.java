/*
 * Callback contract for indexing outcomes, notified by IRSearchIndexer for each indexed instance.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

public interface IRSearchEventListener {
    /**
     * Called when the instance had no document in the index before this indexing.
     */
    void onAfterSuccessfulAdd(EntityInstance entityInstance);

    /**
     * Called when an existing document was deleted and replaced.
     */
    void onAfterSuccessfulEdit(EntityInstance entityInstance);

    /**
     * Called only when indexing throws ElasticsearchException.
     */
    void onAfterFailAddOrEdit(EntityInstance entityInstance);
}
