/*
 * Gives field type handlers default behavior, so a concrete handler only has to supply canHandle,
 * validate, getSearchMappingDefinition and the single-value getSearchDocumentDefinition, which
 * this class leaves abstract. The defaults pass stored data through unchanged on save, load and
 * enrichment. They return null for field info, multiple-value validation and relations, and do
 * nothing before a script runs. The property-level getSearchDocumentDefinition splits a property
 * into its single values, attaches the owning entity instance to each, and hands each one to the
 * subclass's single-value version.
 */
package ir.galnemex.commons.cm.core.field_type;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;

public abstract class AbstractFieldTypeHandler implements FieldTypeHandlerInterface {
    @Override
    public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities,
        int depth) {
        // Ignores hasAccessToDeletedEntities and depth and returns the stored data as it is.
        return singlePropertyInstance.getData();
    }

    @Override
    public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
        // A handler that does not override this gives no FieldInfo, so its property gets no search
        // field description.
        return null;
    }

    @Override
    public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance) {
        // Returns null for every property without looking at its values.
        return null;
    }

    /**
     * Null data gives null. A text value prints as its text; any other value as JSON text.
     */
    @Override
    public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
        JsonNode data = singlePropertyInstance.getData();
        if (data == null)
            return null;
        // Example: a text node "abc" prints as abc without quotes, the number 5 prints as 5, and
        // an object prints as JSON such as {"a":1}.
        return data.isTextual() ? data.asText() : data.toString();
    }

    @Override
    public void prepareEnvironmentForScriptExecution(ScriptEngine engine, PropertyInstance propertyInstance) {

    }

    @Override
    public Relation getRelationsIfExists(SinglePropertyInstance singlePropertyInstance, EntityInstance entityInstance) {
        return null;
    }

    @Override
    public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
        // The onSave and onLoad overloads are identity transforms that do not call one another, so
        // overriding only the single-value overload leaves the property-level one unchanged.
        return singlePropertyInstance.getData();
    }

    @Override
    public JsonNode onSave(PropertyInstance propertyInstance) {
        return propertyInstance.getData();
    }

    @Override
    public JsonNode onLoad(SinglePropertyInstance singlePropertyInstance) {
        return singlePropertyInstance.getData();
    }

    @Override
    public JsonNode onLoad(PropertyInstance propertyInstance) {
        return propertyInstance.getData();
    }

    @Override
    public Object getSearchDocumentDefinition(PropertyInstance propertyInstance) {
        // A null property, null data or a JSON null node all give null before the value list is
        // read.
        if (propertyInstance == null || propertyInstance.getData() == null || propertyInstance.getData().isNull())
            return null;

        List<SinglePropertyInstance> singelPropertyInstanceList = propertyInstance.getSinglePropertyInstanceList();
        // An empty value list also gives null, not an empty array.
        if (singelPropertyInstanceList.size() == 0)
            return null;

        PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
        // For a single-valued property only the first element is used, and its result is returned
        // unwrapped, not inside a list.
        if (!propertyInfo.isMultiple()) {
            // The owning entity instance is set on the element before delegating, so the
            // single-value overload can reach it.
            singelPropertyInstanceList.get(0).setEntityInstance(propertyInstance.getEntityInstance());
            return getSearchDocumentDefinition(singelPropertyInstanceList.get(0));
        }

        // For a multi-valued property the list holds one entry per value, in list order; null
        // results are kept, so three values always give three entries.
        ArrayList<Object> items = new ArrayList<>();
        for (SinglePropertyInstance singlePropertyInstance : singelPropertyInstanceList) {
            singlePropertyInstance.setEntityInstance(propertyInstance.getEntityInstance());
            items.add(getSearchDocumentDefinition(singlePropertyInstance));
        }
        return items;
    }
}
