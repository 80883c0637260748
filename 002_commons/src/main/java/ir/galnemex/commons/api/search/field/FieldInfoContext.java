/*
 * Groups the field descriptions of one DTO type. It looks fields up by name, lists them all,
 * builds a search criterion from a JSON node and creates new DTO instances of type D.
 */
package ir.galnemex.commons.api.search.field;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.model.search.SearchCriterion;

import java.util.Collection;

public interface FieldInfoContext<D> {

    public FieldInfo<?> getFieldInfo(String fieldName);

    public Collection<FieldInfo<?>> getAllFieldInfo();

    public SearchCriterion getSearchCriterion(ObjectNode objectNode) throws InvalidSearchQueryDtoException;

    D createDto();

}
