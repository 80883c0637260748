/*
 * Indexing state of an entity instance; each constant carries a fixed Integer code, from 0 for
 * DIRTY up to 3 for INDEXED.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

public enum SearchState {
  DIRTY(0), INDEXING(1), INDEXING_FAILED(2), INDEXED(3);

  private Integer value;

  private SearchState(Integer value) {
    this.value = value;
  }

  public Integer getValue() {
    return value;
  }
}
