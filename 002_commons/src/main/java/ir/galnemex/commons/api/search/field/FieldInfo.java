/*
 * Describes one field clients can name in a search. It gives its external and internal names,
 * label key and searchability, and evaluate turns a JSON value into T.
 */
package ir.galnemex.commons.api.search.field;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;

public interface FieldInfo<T> {

    public String getExternalName();

    public String getInternalName();

    public String getInternalSearchExpression();

    public String getBundleKey();

    public boolean isSearchable();

    public T evaluate(JsonNode jsonNode) throws InvalidSearchQueryDtoException;

}
