package ir.galnemex.commons.cm.util;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.util.entity_iteration.EntityTypeIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityTypeProcessor;

import java.sql.Connection;

public class EntityTypeUtils {
    public static void reProcessAllSchemas(Connection conn) {
        try {
            // Each entity type is returned to the iterator after its processed schema is refilled.
            // Any exception ends in the catch below, where it is printed and rethrown to the caller.
            EntityTypeIterationUtils.iterateOverEntityTypes(new EntityTypeProcessor() {

                @Override
                public EntityType process(EntityType entityType) throws Exception {
                    entityType.fillProcessedEntitySchema();
                    return entityType;

                }
            }, conn);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
