package ir.galnemex.commons.cm.core.field_type;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;

import java.util.Map;

import javax.script.ScriptEngine;

/**
 * Per-field-type behaviour. FieldTypeHandlerManager uses the first registered handler whose
 * canHandle accepts a property.
 */
public interface FieldTypeHandlerInterface {

    /**
     * When several handlers accept the same property, their registration order decides which one
     * is used.
     */
    public boolean canHandle(PropertyInfo propertyInfo);

    /**
     * Checks one value; validateMultiple checks the property as a whole.
     */
    public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance);

    /**
     * A field type's validation method has this signature.
     * 
     * @param propertyInstance
     *            The value needs to be validated.
     */
    public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance);

    /**
     * Whenever available, returns a JSON object which is used to assist the front-end in displaying data of
     * the field.
     * 
     * @param singlePropertyInstance
     *            The value of the field
     * @param hasAccessToDeletedEntities
     *            The filtering flag used to hide deleted items from the displayed object.
     * @return The enriched data.
     */
    JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities,
            int depth);

    /**
     * @param engine
     *            The script engine that the script is going to run on. If you want to transform input of this
     *            field or if you want to manually define a variable in this field's domain prior to script
     *            execution, this method can be made to do.
     */
    public void prepareEnvironmentForScriptExecution(ScriptEngine engine, PropertyInstance propertyInstance);

    public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo);

    public String getPrintableString(SinglePropertyInstance singlePropertyInstance);

    public Relation getRelationsIfExists(SinglePropertyInstance singlePropertyInstance, EntityInstance entityInstance);

    /**
     * Transforms the field's value before it is persisted.
     * 
     * @param singlePropertyInstance
     * @return transformed output
     */
    JsonNode onSave(SinglePropertyInstance singlePropertyInstance);

    /**
     * Transforms the field's value after it is loaded.
     * 
     * @param singlePropertyInstance
     * @return transformed output
     */
    JsonNode onLoad(SinglePropertyInstance singlePropertyInstance);

    /**
     * Whole-property counterparts of the single-value save and load hooks.
     * AbstractFieldTypeHandler returns the data unchanged.
     */
    JsonNode onSave(PropertyInstance propertyInstance);

    JsonNode onLoad(PropertyInstance propertyInstance);

    public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo);

    public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance);

    /**
     * In AbstractFieldTypeHandler this yields either a single document or a list, depending on
     * whether the property is multiple.
     */
    public Object getSearchDocumentDefinition(PropertyInstance propertyInstance);

}
