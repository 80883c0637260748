/*
 * Describes a long field. evaluate accepts JSON whole numbers held as int or long and widens them
 * to Long, the field is sortable by default, and its default type key is "long".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_Long extends AbstractPrimitiveFieldInfo<Long> {

    @Override
    public Long evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        // Only an int- or long-typed node passes; numeric strings are refused before asLong is reached.
        if (!(jsonNode.isLong() || jsonNode.isInt()))
            throw new InvalidSearchQueryDtoException("Invalid long jsonNode " + jsonNode);
        // An int node such as 42 widens to 42L. A value beyond the long range is held as a big
        // integer and fails the check above.
        return jsonNode.asLong();
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "long";
    }

    public FieldInfo_Long() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "long".
     */
    public FieldInfo_Long(String externalName, String internalName, String internalSearchExpression, String typeKey,
            String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
