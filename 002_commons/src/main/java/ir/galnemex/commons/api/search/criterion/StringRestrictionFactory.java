/*
 * Builds a StringRestriction from a "field" path, which must end in a searchable
 * PrimitiveFieldInfo, and a "value" read as text.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.api.search.field.PrimitiveFieldInfo;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.StringRestriction;

public class StringRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	@Override
	public SearchCriterion create(
			final ObjectNode objectNode, final FieldInfoContext<?> fieldInfoContext
	) throws InvalidSearchQueryDtoException {
		final FieldInfoList<PrimitiveFieldInfo<?>> filist
				= RestrictionFactoryUtil.getFieldInfoList_LastPrimitive(objectNode, "field", fieldInfoContext, true);
		// The value is converted as plain text rather than through the field's own evaluate, so it
		// stays a String whatever the field type.
		final String value = RestrictionFactoryUtil.evaluateText(objectNode, "value");
		return new StringRestriction(filist.getSearchExpression(), value);
	}

}
