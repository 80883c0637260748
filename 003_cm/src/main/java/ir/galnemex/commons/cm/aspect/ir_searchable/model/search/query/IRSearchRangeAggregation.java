/*
 * Describes a date-range aggregation over one schema property. build turns the stored ranges into
 * a DateRangeBuilder on the property's indexed field, which the field-type handler resolves.
 * Without an explicit name, the name is the property name plus "_count_by_range".
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;

import java.util.ArrayList;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.range.date.DateRangeBuilder;

public class IRSearchRangeAggregation implements IRSearchAggregation {

	private String name;
	private ArrayList<IRSearchRange> ranges = new ArrayList<IRSearchRange>();
	private PropertyInfo propInfo;

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public  AbstractAggregationBuilder build() {

		// The field is the internal search expression, so the aggregation targets the same indexed
		// field that searches on this property use.
		DateRangeBuilder agg = AggregationBuilders.dateRange(getName()).field(getInternalSearchExpression(this.propInfo));

		// Buckets follow list order. A null from gives a bucket up to to, a null to gives a bucket
		// from from onward, and otherwise both ends are used: (null,100), (50,null) and (50,100)
		// give three such buckets.
		for (IRSearchRange range : ranges) {
			if (range.from == null) {
				agg.addUnboundedTo(range.to);
			} else if (range.to == null) {
				agg.addUnboundedFrom(range.from);
			} else {
				agg.addRange(range.from, range.to);
			}
		}

		return agg;
	}

	protected String getInternalSearchExpression(PropertyInfo propertyInfo) {
		// Resolves the handler registered for the property's type, builds its field info and takes
		// the internal expression from it.
		return FieldTypeHandlerManager.getInstance().getHandler(propertyInfo).createFieldInfo(propertyInfo)
				.getInternalSearchExpression();
	}

	public IRSearchRangeAggregation(PropertyInfo propInfo) {
		this.propInfo = propInfo;
		// generateName reads propInfo, so propInfo must be assigned first. For a property named
		// "created" the name becomes "created_count_by_range".
		this.name = generateName();
	}

	public IRSearchRangeAggregation(PropertyInfo propInfo, String name) {
		this.propInfo = propInfo;
		this.name = name;
		
	}

	private String generateName() {
		return this.propInfo.getName() + "_count_by_range";
	}

}
