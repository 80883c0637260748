/*
 * Pairs an entity type key with an item count, both serialized through @JsonProperty on the
 * private fields; there are no setters, so both values are fixed at construction.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SingleSearchTypeMapping {
  @JsonProperty
  private String entityTypeKey;
  @JsonProperty
  private Long totalItems;

  public String getEntityTypeKey() {
    return entityTypeKey;
  }

  public Long getTotalItems() {
    return totalItems;
  }

  public SingleSearchTypeMapping(String entityTypeKey, Long totalItems) {
    this.entityTypeKey = entityTypeKey;
    this.totalItems = totalItems;
  }
}
