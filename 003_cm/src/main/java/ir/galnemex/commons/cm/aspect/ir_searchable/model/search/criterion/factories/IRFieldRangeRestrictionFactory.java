/*
 * Builds a range restriction on one field from a JSON search request node. After resolving the
 * field to its PropertyInfo and FieldInfo as the sibling factories do, it reads the bounds from
 * "value" and "value2", each converted by that FieldInfo, and requires at least one of them.
 * evaluate and getFieldValue form the read path: getFieldValue turns an absent or JSON-null entry
 * into null, and evaluate skips conversion in that case.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRFieldRangeRestriction;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

public class IRFieldRangeRestrictionFactory extends IRSearchCriterionFactory {

    @Override
    public IRFieldRangeRestriction<?> create( //
                                              ObjectNode objectNode, //
                                              EntityType entityType //
    ) throws InvalidSearchQueryDtoException {
        String rawField = evaluateText( objectNode, "field" );
        if (entityType == null) {
            throw new InvalidSearchQueryDtoException( "entityType is null!,ObjectNode is: " + objectNode );
        }
        PropertyInfo propInfo = entityType.getProcessedEntitySchema().getProperties().get( rawField );
        if (propInfo == null) {
            throw new InvalidSearchQueryDtoException( "field: " + rawField + ", dont have any property info" );
        }
        FieldInfo<?> fieldInfoContext = FieldTypeHandlerManager.getInstance().getHandler( propInfo ).createFieldInfo(
                propInfo );
        if (fieldInfoContext == null) {
            throw new InvalidSearchQueryDtoException( "field: " + rawField + "in entityType: " + entityType
                    + ", dont have any FieldInfoContext" );
        }
        // Either bound may be missing, which leaves it null.
        Object value = evaluate( objectNode, fieldInfoContext, "value" );
        Object value2 = evaluate( objectNode, fieldInfoContext, "value2" );
        // Example: {"field":"price","value":5} passes with value2 null, while a node with neither
        // entry, or both set to null, is rejected here.
        if (value == null && value2 == null) {
            throw new InvalidSearchQueryDtoException( "Atleast one of fields \"value\" or \"value2\" must have value" );
        }
        Boolean effect = getIsFilter( objectNode );
        float score = getScore( objectNode );
        try {
            // The two true flags are fixed here, so the request cannot change them; any
            // InvalidSearchQueryException from the constructor is rewrapped below.
            return new IRFieldRangeRestriction<Object>(propInfo, value, value2, true, true, effect, score);
        } catch (InvalidSearchQueryException e) {
            throw new InvalidSearchQueryDtoException( e );
        }
    }

    protected static <T> T evaluate( //
                                     ObjectNode objectNode, //
                                     FieldInfo<T> fieldInfo, //
                                     String jsonFieldName //
    ) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = getFieldValue( objectNode, jsonFieldName );
        if (valueJsonNode == null) {
            return null;
        }
        // Only a present, non-null node reaches the FieldInfo, which converts it to the field's
        // value type T.
        return fieldInfo.evaluate( valueJsonNode );
    }

    public static JsonNode getFieldValue( //
                                          ObjectNode objectNode, //
                                          String fieldName //
    ) throws InvalidSearchQueryDtoException {
        JsonNode valueJsonNode = objectNode.get( fieldName );
        // objectNode.get returns null for an absent key and a NullNode for an explicit JSON null;
        // both, and a missing node, map to null.
        if (valueJsonNode == null || valueJsonNode.isNull() || valueJsonNode.isMissingNode()) {
            return null;
        }
        return valueJsonNode;
    }

    /**
     * Range restrictions default to filter mode.
     */
    @Override
    public Boolean getDefaultIsFilter() {
        return true;
    }

}
