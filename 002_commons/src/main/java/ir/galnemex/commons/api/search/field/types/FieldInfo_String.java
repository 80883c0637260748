/*
 * Describes a text field. evaluate leaves the conversion to SearchQueryConverter.evaluateText,
 * which decides what counts as valid text. The field is sortable by default, and its default type
 * key is "string".
 */
package ir.galnemex.commons.api.search.field.types;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchQueryConverter;
import ir.galnemex.commons.api.search.field.AbstractPrimitiveFieldInfo;

public class FieldInfo_String extends AbstractPrimitiveFieldInfo<String> {

    @Override
    public String evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException {
        return SearchQueryConverter.evaluateText(jsonNode);
    }

    @Override
    protected boolean isSortableByDefault() {
        return true;
    }

    @Override
    protected String getDefaultTypeKey() {
        return "string";
    }

    public FieldInfo_String() {
        super();
    }

    /**
     * A null isSortable falls back to true, and a null typeKey falls back to "string".
     */
    public FieldInfo_String(String externalName, String internalName, String internalSearchExpression, String typeKey,
            String bundleKey, boolean isSearchable, Boolean isSortable) {
        super(externalName, internalName, internalSearchExpression, typeKey, bundleKey, isSearchable,
                isSortable);
    }
}
