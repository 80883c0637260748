/*
 * Builds an InterFieldsRestriction that relates two fields through the operator given at
 * construction. The "field" and "field2" paths are resolved independently against the same root
 * context, and both must be searchable. Only their joined search expressions reach the
 * restriction, so no value is read from the node.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.InterFieldsRestriction;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;

public class InterFieldsRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	private final RestrictionOperator operator;

	public InterFieldsRestrictionFactory(final RestrictionOperator operator) {
		this.operator = operator;
	}

	@Override
	public SearchCriterion create(
			final ObjectNode objectNode, final FieldInfoContext<?> fieldInfoContext
	) throws InvalidSearchQueryDtoException {
		final FieldInfoList<FieldInfo<?>> filist1 = RestrictionFactoryUtil.getFieldInfoList(objectNode, "field", fieldInfoContext,
				true);
		// The two paths are not checked against each other; any field info may end either one.
		final FieldInfoList<FieldInfo<?>> filist2 = RestrictionFactoryUtil.getFieldInfoList(objectNode, "field2", fieldInfoContext,
				true);
		return new InterFieldsRestriction(operator, filist1.getSearchExpression(), filist2.getSearchExpression());
	}

}
