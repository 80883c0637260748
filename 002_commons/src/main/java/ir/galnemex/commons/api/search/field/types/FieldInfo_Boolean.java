/*
 * Describes a boolean field. evaluate accepts only a JSON true or false, the field is sortable by
 * default, and its default type key is "bool".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Boolean extends AbstractPrimitiveFieldInfo<Boolean> {

    @Override
    public Boolean evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        // The JSON string "true" and the number 1 are not boolean nodes, so both are refused
        // rather than coerced.
        if (!jsonNode.isBoolean())
            throw new InvalidSearchQueryDtoException("Invalid boolean jsonNode " + jsonNode);
        return jsonNode.asBoolean();
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "bool";
    }

    public FieldInfo_Boolean() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "bool".
     */
    public FieldInfo_Boolean(String externalName, String internalName, String internalSearchExpression, String typeKey,
            String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
