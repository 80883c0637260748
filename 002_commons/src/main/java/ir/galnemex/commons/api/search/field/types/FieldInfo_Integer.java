/*
 * Describes an integer field. evaluate accepts only JSON values held as int, the field is sortable
 * by default, and its default type key is "int".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Integer extends AbstractPrimitiveFieldInfo<Integer> {

    @Override
    public Integer evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        // isInt rejects 1.0 and the string "1". It also rejects whole numbers past the int range,
        // such as 3000000000, which Jackson holds as long.
        if (!jsonNode.isInt())
            throw new InvalidSearchQueryDtoException("Invalid int jsonNode " + jsonNode);
        return jsonNode.asInt();
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "int";
    }

    public FieldInfo_Integer() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "int".
     */
    public FieldInfo_Integer(String externalName, String internalName, String internalSearchExpression, String typeKey,
            String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
