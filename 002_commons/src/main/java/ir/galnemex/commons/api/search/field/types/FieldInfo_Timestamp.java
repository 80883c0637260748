/*
 * Describes a point-in-time field. evaluate turns a whole-number JSON value into a java.util.Date,
 * the field is sortable by default, and its default type key is "timestamp".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

import java.util.Date;

public class FieldInfo_Timestamp extends AbstractPrimitiveFieldInfo<Date> {

    @Override
    public Date evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        // The value is milliseconds since the epoch: 1000 gives one second after it. Only an
        // int- or long-typed node passes.
        if (!jsonNode.isLong() && !jsonNode.isInt())
            throw new InvalidSearchQueryDtoException("Invalid timestamp jsonNode " + jsonNode);
        // An int node widens to long first, so 86400000 gives the Date one day after the epoch.
        return new Date(jsonNode.asLong());
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "timestamp";
    }

    public FieldInfo_Timestamp() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "timestamp". The
     * typeKey parameter comes before bundleKey, matching the parent constructor.
     */
    public FieldInfo_Timestamp(String externalName, String internalName, String internalSearchExpression,
            String typeKey, String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
