/*
 * Links a property to another entity instance: the property's type names an entity type, and its
 * JSON data holds the target instance's UID as text. canHandle picks properties whose type
 * resolves to a registered EntityType, and validate accepts only textual data. getEnrichedData
 * swaps the stored UID for the target instance's enriched data, and getRelationsIfExists turns the
 * property into a Relation record from the owning instance to the target. The two search hooks
 * return null.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.EntitySchema;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.util.i18n.MessageTranslator;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RelationalFieldTypeHandler extends AbstractFieldTypeHandler {

    private static Logger logger = Logger.getLogger(RelationalFieldTypeHandler.class);
    @Autowired
    private MessageTranslator messageTranslator;

    @Override
    public boolean canHandle(PropertyInfo propertyInfo) {
        // The lookup goes through the entity type registry, so the answer depends on which types
        // are registered at call time rather than on any fixed type name.
        EntityType entityTypeIfExists = propertyInfo.getEntityTypeIfExists();
        if (entityTypeIfExists != null) {
            return true;
        }
        return false;
    }

    @Override
    public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance,
            boolean hasAccessToDeletedEntities, int depth) {
        // The raw data is kept as the fallback result, so when the target cannot be loaded the
        // caller still receives the stored UID node.
        JsonNode innerNode = singlePropertyInstance.getData();
        try {
            String innerEntityInstanceUid = singlePropertyInstance.getData().asText();
            // The property type is itself the entity type key, so it selects which manager loads
            // the target.
            String innerEntityType = singlePropertyInstance.getPropertyInfo().getType();
            EntityInstanceMgr innerEntityInstanceMgr = EntityInstanceMgrProvider
                    .getMgr(innerEntityType);
            // depth and the deleted-entities flag are passed on unchanged, so the manager decides
            // how far nested relations are expanded and whether deleted targets are visible.
            EntityInstance enrichedEntityInstance = innerEntityInstanceMgr
                    .getByUid_Enriched(innerEntityInstanceUid, EntitySchema.EXTENT__ENRICHED, depth, hasAccessToDeletedEntities);
            innerNode = enrichedEntityInstance.getData();
        } catch (EntityObjectNotFoundException e) {
            logger.info("Entity not found in enrichment. propertyInstance:" + singlePropertyInstance, e);
        } catch (EntityTypeNotFoundException e) {
            logger.info("EntityType not found in enrichment. propertyInstance:" + singlePropertyInstance, e);
        } catch (AccessDeniedException e) {
            logger.info("EntityInstance is not accessible by current user in enrichment. propertyInstance:"
                    + singlePropertyInstance, e);
        }
        return innerNode;
    }

    @Override
    public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
        // Only a JSON string passes, so a UID stored as a number, an object or a null node is
        // rejected.
        if (singlePropertyInstance.getData().isTextual()) {
            return null;
        } else {
            return new ValidationErrorEntry(
                    messageTranslator.getMessage("cm.validation.relationalField.invalid", new Object[0]),
                    singlePropertyInstance);
        }
    }

    @Override
    public Relation getRelationsIfExists(SinglePropertyInstance singlePropertyInstance,
            EntityInstance entityInstance) {
        String propName = singlePropertyInstance.getPropertyInfo().getName();
        EntitySchema schema = entityInstance.getEntitySchema();
        // The PropertyInfo is fetched again from the owning instance's schema by name, so the
        // label and target type come from that schema rather than from the property instance.
        PropertyInfo propInfo = schema.getProperties().get(propName);
        String sourceEntityType = entityInstance.getEntityTypeKey();
        String sourceEntityUid = entityInstance.getUid();
        String destEntityUid = singlePropertyInstance.getData().asText();
        // Example: source UID "a1", property "owner" and target UID "u7" give "a1_owner_u7", so
        // the same link always yields the same relation ID.
        String relationUid = sourceEntityUid + "_" + propName + "_" + destEntityUid;
        return new Relation(relationUid, propName, 1, propInfo.getLabel(), sourceEntityUid,
                sourceEntityType, propName, destEntityUid, propInfo.getType());
    }

    @Override
    public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
        return null;
    }

    @Override
    public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
        return null;
    }

}
