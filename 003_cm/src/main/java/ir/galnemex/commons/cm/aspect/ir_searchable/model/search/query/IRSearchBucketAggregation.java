/*
 * Describes a terms aggregation over one schema property and turns it into an Elasticsearch
 * aggregation builder. The bucket field is the property's internal search expression, which the
 * field type handler resolves on every build call. So setPropInfo changes the field that is
 * aggregated, but it does not change a name that was already set.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import ir.galnemex.commons.cm.core.field_type.FieldTypeHandlerManager;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class IRSearchBucketAggregation implements IRSearchAggregation {
	private PropertyInfo propInfo;
	private String name;

	protected String getInternalSearchExpression(PropertyInfo propertyInfo) {
		return FieldTypeHandlerManager.getInstance().getHandler(propertyInfo)
				.createFieldInfo(propertyInfo).getInternalSearchExpression();
	}

	public IRSearchBucketAggregation(PropertyInfo propInfo) {
		super();
		this.propInfo = propInfo;
		// The default name is the property name plus _count_by_type, so a property named status
		// gives status_count_by_type. It is computed once here and does not follow later
		// setPropInfo calls.
		this.name = generateName();
	}
	
	public IRSearchBucketAggregation(PropertyInfo propInfo,String name) {
		super();
		this.propInfo = propInfo;
		this.name = name;
	}

	private String generateName() {
		return propInfo.getName() +"_count_by_type";
	}

	public PropertyInfo getPropInfo() {
		return propInfo;
	}

	public void setPropInfo(PropertyInfo propInfo) {
		this.propInfo = propInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public AbstractAggregationBuilder build() {
		// The aggregation is keyed by getName(), and callers use that same name to read its
		// buckets back from the response.
		return AggregationBuilders.terms(getName()).field(
				getInternalSearchExpression(propInfo));
	}

}
