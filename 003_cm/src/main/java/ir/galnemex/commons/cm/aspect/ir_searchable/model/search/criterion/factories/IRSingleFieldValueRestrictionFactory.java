/*
 * Builds an IRSingleFieldValueRestriction that compares one schema property with one value, using
 * the operator fixed when the factory was constructed. create reads the field name and resolves it
 * in the entity type's processed schema. It then asks the FieldTypeHandlerManager handler for that
 * property's FieldInfo and parses the value key with it. Filter defaults to true and score to 1.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.factories;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction.IRSingleFieldValueRestriction;
import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

public class IRSingleFieldValueRestrictionFactory extends IRSearchCriterionFactory{

    private RestrictionOperator operator;

    public IRSingleFieldValueRestrictionFactory(RestrictionOperator operator) {
        this.operator = operator;
    }

    @Override
    public IRSingleFieldValueRestriction<?> create(ObjectNode objectNode,EntityType entityType) throws InvalidSearchQueryDtoException {
        // The field key is read before entityType is checked, so a missing field is reported
        // first.
        String rawFieldName = evaluateText(objectNode, "field");
        if(entityType==null){
            throw new InvalidSearchQueryDtoException("entityType is null!,ObjectNode is: "+objectNode);
        }
        PropertyInfo propInfo=entityType.getProcessedEntitySchema().getProperties().get(rawFieldName);
        if(propInfo==null){
            throw new InvalidSearchQueryDtoException("field: "+rawFieldName+", dont have any property info");
        }

        FieldInfo<?> fieldInfoContext=
                FieldTypeHandlerManager.getInstance().getHandler(propInfo).createFieldInfo(propInfo);
        if(fieldInfoContext==null){
            throw new InvalidSearchQueryDtoException("field: "+rawFieldName+"in entityType: "+entityType+", dont have any FieldInfoContext");
        }
        // The value is required and is parsed by the property's own FieldInfo rather than kept as
        // raw JSON.
        Object value=evaluate(objectNode, fieldInfoContext, "value");
        Boolean effect=getIsFilter(objectNode);
        float score=getScore(objectNode);
        // Constructor validation errors are rewrapped so callers see only
        // InvalidSearchQueryDtoException.
        try{
            return new IRSingleFieldValueRestriction<>(propInfo,this.operator,value,effect,score);
        }catch (InvalidSearchQueryException e){

            throw new InvalidSearchQueryDtoException(e);
        }
    }

    @Override
    public Boolean getDefaultIsFilter() {
        return true;
    }
}
