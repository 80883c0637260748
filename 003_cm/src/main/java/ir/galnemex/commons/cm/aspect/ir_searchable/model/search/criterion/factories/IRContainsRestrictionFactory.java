/*
 * Builds a contains restriction from a JSON search request node against an entity type's schema.
 * It resolves the named field to its PropertyInfo and FieldInfo, reads the value collection with
 * that FieldInfo, takes the filter flag and score from the node, and picks the restriction
 * constructor by whether minMatch is given. Lookup failures and restriction construction errors
 * both surface as InvalidSearchQueryDtoException.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRContainsRestriction;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Collection;

public class IRContainsRestrictionFactory extends IRSearchCriterionFactory {

    public static final String MIN_MATCH_FIELD = "minMatch";

    @Override
    public IRContainsRestriction<?> create( //
                                            ObjectNode objectNode, //
                                            EntityType entityType //
    ) throws InvalidSearchQueryDtoException {
        String rawField = evaluateText( objectNode, "field" );
        if (entityType == null) {
            throw new InvalidSearchQueryDtoException( "entityType is null!,ObjectNode is: " + objectNode );
        }
        // Looks the name up in the processed schema's property map; an unknown name gives null and
        // is rejected below.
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
        // The field's FieldInfo is passed in to read the values of the "collection" entry.
        Collection<?> collection = evaluateCollection(objectNode, fieldInfoContext, "collection");
        Boolean effect = getIsFilter( objectNode );
        float score = getScore( objectNode );
        try {
            JsonNode valueJsonNode = objectNode.get(IRContainsRestrictionFactory.MIN_MATCH_FIELD);
            // minMatch is optional: absent or JSON null selects the constructor without it.
            if ( valueJsonNode == null || valueJsonNode.isNull() || valueJsonNode.isMissingNode() ) {
                return new IRContainsRestriction<>(propInfo, collection, effect, score);

            } else {
                // asInt converts the node: 2 gives 2, the text "3" gives 3, and a value Jackson
                // cannot convert gives 0.
                return new IRContainsRestriction<>(propInfo, collection, effect, valueJsonNode.asInt(), score);

            }
        } catch (InvalidSearchQueryException e) {
            // Wraps the restriction's own exception so callers see the one exception type this
            // method declares.
            throw new InvalidSearchQueryDtoException( e );
        }
    }

    @Override
    public Boolean getDefaultIsFilter() {
        return true;
    }
}
