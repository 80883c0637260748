/*
 * Aspect named "relationable" that keeps its own property out of client input. Before an entity
 * instance is added or edited, it removes the property named by getPropertyName from the incoming
 * instance. It returns null instead of a history diff for that property.
 */
package ir.galnemex.commons.cm.aspect.relation;

import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;

@Deprecated
public class Aspect_Relationable extends AbstractAspect {

    public static final String NAME = "relationable";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
        entityInstance.remove(getPropertyName());
    }

    @Override
    public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
        newEntityInstance.remove(getPropertyName());
    }

    @Override
    public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
        return null;
    }

}
