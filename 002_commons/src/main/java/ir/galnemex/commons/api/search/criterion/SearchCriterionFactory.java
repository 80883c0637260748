/*
 * Defines the contract shared by the restriction factories: turn one JSON criterion node into a
 * SearchCriterion, resolve field names against the given context and report bad input with
 * InvalidSearchQueryDtoException.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;

public interface SearchCriterionFactory {

	SearchCriterion create(ObjectNode objectNode, FieldInfoContext<?> fieldInfoContext) throws InvalidSearchQueryDtoException;

}
