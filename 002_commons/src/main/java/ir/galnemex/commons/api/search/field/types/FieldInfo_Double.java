/*
 * Describes a floating-point field. evaluate accepts any JSON number and returns it as a Double,
 * the field is sortable by default, and its default type key is "double".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Double extends AbstractPrimitiveFieldInfo<Double> {

    @Override
    public Double evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        // Only a numeric node passes; numeric strings such as "1.5" are refused.
        if (!jsonNode.isNumber())
            throw new InvalidSearchQueryDtoException("Invalid double jsonNode " + jsonNode);
        // An integer node such as 3 also passes the check and comes back as 3.0.
        return jsonNode.asDouble();
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "double";
    }

    public FieldInfo_Double() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "double".
     */
    public FieldInfo_Double(String externalName, String internalName, String internalSearchExpression, String typeKey,
            String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
