/*
 * Search result collection that adds two things to SimpleTabularCollectionDTO's items, total count
 * and field info. One is the execution time; the other maps each IRSearchAggregation to String
 * keys with Long counts. Both are serialized under explicit JSON names. The aggregations map can
 * be set in the constructor, replaced through the setter or grown one entry at a time.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.SimpleTabularCollectionDTO;
import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query.IRSearchAggregation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IRSearchResponseCollectionDTO<T> extends SimpleTabularCollectionDTO<T> {

  private long totalExecutionTime;
  private Map<IRSearchAggregation, Map<String, Long>> aggregations;

  @JsonProperty("totalExecutionTime")
  public long getTotalExecutionTime() {
    return totalExecutionTime;
  }

  public void setTotalExecutionTime(long totalExecutionTime) {
    this.totalExecutionTime = totalExecutionTime;
  }

  /**
   * aggs may be null; AddAggregation then creates the map on its first call.
   */
  public IRSearchResponseCollectionDTO(Collection<T> dtoItems, long totalCount,
      Collection<AbstractFieldInfoDTO<?>> fieldInfo, long totalExecutionTime,
      Map<IRSearchAggregation, Map<String, Long>> aggs) {
    super(dtoItems, totalCount, fieldInfo);
    this.totalExecutionTime = totalExecutionTime;
    this.aggregations = aggs;
  }

  @JsonProperty("aggregations")
  public Map<IRSearchAggregation, Map<String, Long>> getAggregations() {
    return aggregations;
  }

  public void setAggregations(Map<IRSearchAggregation, Map<String, Long>> aggregations) {
    this.aggregations = aggregations;
  }

  /**
   * Putting a key that is already present replaces its earlier detail map; the counts are not
   * merged.
   */
  public void AddAggregation(IRSearchAggregation key, Map<String, Long> detail) {
    if (aggregations == null) {
      aggregations = new HashMap<IRSearchAggregation, Map<String, Long>>();
    }
    aggregations.put(key, detail);
  }
}
