/*
 * Builds a SingleFieldValueRestriction that applies the operator chosen at construction to one
 * field and one value. The "field" path is resolved through RestrictionFactoryUtil, and "value" is
 * converted by the path's last field info. One factory therefore serves any operator and any field
 * type.
 */
package ir.galnemex.commons.api.search.criterion;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.api.search.InvalidSearchQueryDtoException;
import ir.galnemex.commons.api.search.SearchConstants;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.criterion.RestrictionOperator;
import ir.galnemex.commons.model.search.criterion.SingleFieldValueRestriction;

public class SingleFieldValueRestrictionFactory implements SearchCriterionFactory, SearchConstants {

	private final RestrictionOperator operator;

	public SingleFieldValueRestrictionFactory(final RestrictionOperator operator) {
		this.operator = operator;
	}

	@Override
	public SearchCriterion create(
			final ObjectNode objectNode, final FieldInfoContext<?> fieldInfoContext
	) throws InvalidSearchQueryDtoException {
		final FieldInfoList<FieldInfo<?>> filist = RestrictionFactoryUtil.getFieldInfoList(objectNode, "field", fieldInfoContext, true);
		// The value is required and is typed by the last segment, which can be any field info,
		// including a dto one.
		final Object value = RestrictionFactoryUtil
				.evaluate(objectNode, filist.getLast(), "value");
		return new SingleFieldValueRestriction<>(operator, filist.getSearchExpression(), value);
	}

}
