/*
 * Lets the history API ask whether the current user may see a given diff uid of an instance and
 * entity type, either as a boolean or as a check.
 */
package ir.galnemex.commons.cm.aspect.history_kept;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;

public interface CmHistoryKeptContextInterface {

	boolean hasCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid);

	void checkCurrentUserAccessToDiff(EntityInstance baseEntityInstance, EntityType baseEntityType, String diffUid);

}
