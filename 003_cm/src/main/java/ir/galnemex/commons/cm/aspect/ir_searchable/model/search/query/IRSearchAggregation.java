/*
 * Named aggregation that supplies its own Elasticsearch builder; the name locates its results.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

public interface IRSearchAggregation {
  public String getName();

  public AbstractAggregationBuilder build();

}
