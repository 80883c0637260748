/*
 * Builds a FieldRangeRestriction from a JSON criterion node whose "field" path must end in a
 * PrimitiveFieldInfo. The bounds are read from "value" and "value2". Both bounds are required and
 * are converted by the same field info, so they share the last field's type.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.FieldRangeRestriction;

public class FieldRangeRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	@Override
	public SearchCriterion create(
			final ObjectNode objectNode, final FieldInfoContext<?> fieldInfoContext
	) throws InvalidSearchQueryDtoException {
		// A path whose last segment is not a PrimitiveFieldInfo fails here with
		// InvalidSearchQueryDtoException, before either bound is read.
		final FieldInfoList<PrimitiveFieldInfo<?>> filist
				= RestrictionFactoryUtil.getFieldInfoList_LastPrimitive(objectNode, "field", fieldInfoContext, true);
		final PrimitiveFieldInfo<?> fieldInfo = filist.getLast();
		final Object value = RestrictionFactoryUtil.evaluate(objectNode, fieldInfo, "value");
		final Object value2 = RestrictionFactoryUtil.evaluate(objectNode, fieldInfo, "value2");
		return new FieldRangeRestriction<>(filist.getSearchExpression(), value, value2);
	}

}
