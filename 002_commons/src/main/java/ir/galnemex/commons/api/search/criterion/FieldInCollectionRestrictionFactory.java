/*
 * Builds a FieldInCollectionRestriction from a JSON criterion node. It resolves the dotted "field"
 * path against the field-info context and requires every segment to be searchable. It then
 * converts each element of the "collection" array with the path's last field info. The restriction
 * receives the joined internal search expression and the converted values.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.FieldInCollectionRestriction;

import java.util.Collection;

public class FieldInCollectionRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	@Override
	public SearchCriterion create(
			final ObjectNode objectNode, final FieldInfoContext<?> fieldInfoContext
	) throws InvalidSearchQueryDtoException {
		final FieldInfoList<FieldInfo<?>> filist = RestrictionFactoryUtil.getFieldInfoList(objectNode, "field", fieldInfoContext, true);
		// Any field-info type may end the path, so each element takes whatever value type that
		// last segment converts to.
		final Collection<Object> collection = RestrictionFactoryUtil.evaluateCollection(objectNode, filist.getLast(), "collection");
		return new FieldInCollectionRestriction<>(filist.getSearchExpression(), collection);
	}

}
