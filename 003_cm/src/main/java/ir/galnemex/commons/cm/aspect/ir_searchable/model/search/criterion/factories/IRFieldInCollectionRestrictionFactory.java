/*
 * Builds a field-in-collection restriction from a JSON search request node: it resolves the named
 * field against the entity type's processed schema, reads the "collection" values with the field's
 * FieldInfo, takes the filter flag and score from the node, and constructs the restriction. A
 * missing entity type, an unknown field, or a field with no FieldInfo is rejected with
 * InvalidSearchQueryDtoException before the collection is read.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRFieldInCollectionRestriction;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Collection;

public class IRFieldInCollectionRestrictionFactory extends IRSearchCriterionFactory {

    @Override
    public IRFieldInCollectionRestriction<?> create( //
                                                     ObjectNode objectNode, //
                                                     EntityType entityType //
    ) throws InvalidSearchQueryDtoException {
        String rawField = evaluateText( objectNode, "field" );
        if (entityType == null) {
            throw new InvalidSearchQueryDtoException( "entityType is null!,ObjectNode is: " + objectNode );
        }
        PropertyInfo propInfo = entityType.getProcessedEntitySchema().getProperties().get( rawField );
        if (propInfo == null) {
            // Rejects a field name absent from the schema, e.g. "field": "titel" when the schema
            // only has title.
            throw new InvalidSearchQueryDtoException( "field: " + rawField + ", dont have any property info" );
        }
        FieldInfo<?> fieldInfoContext = FieldTypeHandlerManager.getInstance().getHandler( propInfo ).createFieldInfo(
                propInfo );
        if (fieldInfoContext == null) {
            // A field-type handler may return no FieldInfo, and without one the values cannot be
            // read.
            throw new InvalidSearchQueryDtoException( "field: " + rawField + "in entityType: " + entityType
                    + ", dont have any FieldInfoContext" );
        }
        Collection<?> collection = evaluateCollection(objectNode, fieldInfoContext, "collection");
        Boolean effect = getIsFilter( objectNode );
        float score = getScore( objectNode );
        try {
            return new IRFieldInCollectionRestriction<>(propInfo, collection, effect, score);
        } catch (InvalidSearchQueryException e) {
            // Construction errors are rethrown as the DTO-level exception the method declares.
            throw new InvalidSearchQueryDtoException( e );
        }
    }

    /**
     * Defaults to filter mode for this kind of restriction.
     */
    @Override
    public Boolean getDefaultIsFilter() {
        return true;
    }

}
