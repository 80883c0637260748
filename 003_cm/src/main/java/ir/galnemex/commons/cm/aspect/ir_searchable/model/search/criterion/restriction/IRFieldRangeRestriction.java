package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.SingleFieldSearchCriterion;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;

import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Restricts one property to a range. A null bound leaves that side of the range
 * open; the two flags tell whether each bound itself is included.
 */
public class IRFieldRangeRestriction<T> extends SingleFieldSearchCriterion {

	private T value_Low;
	private T value_High;
	private boolean includeLow;
	private boolean includeHigh;

	public IRFieldRangeRestriction(PropertyInfo propertyInfo, T value_Low,
			T value_High, boolean includeLow, boolean includeHigh,
			Boolean isFilter, float score) throws InvalidSearchQueryException {
		super(isFilter, propertyInfo, score);
		this.value_Low = value_Low;
		this.value_High = value_High;
		this.includeLow = includeLow;
		this.includeHigh = includeHigh;
	}

	@Override
	protected Map<String, Object> toStringData() {
		Map<String, Object> data = super.toStringData();
		data.put("value_Low", value_Low);
		data.put("value_High", value_High);
		data.put("includeLow", includeLow);
		data.put("includeHigh", includeHigh);
		return data;
	}

	@Override
	public QueryBuilder buildQuery() throws InvalidSearchQueryException {
		// A null bound is sent as null, which the range query treats as unbounded.
		return QueryBuilders.rangeQuery(getInternalSearchExpression())
				.from(value_Low).to(value_High).includeLower(includeLow)
				.includeUpper(includeHigh).boost(getScore());
	}
}
