/*
 * Value object that pairs an entity instance uid with its list of SingleHighlightedField entries,
 * keeping the list reference it is given.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import java.util.ArrayList;

public class HighlightSearchResponse {
  private String uid;

  private ArrayList<SingleHighlightedField> highlightFields;

  public String getUid() {
    return uid;
  }

  public ArrayList<SingleHighlightedField> getHighlightFields() {
    return highlightFields;
  }

  public HighlightSearchResponse(String uid, ArrayList<SingleHighlightedField> highlightFields) {
    this.uid = uid;
    this.highlightFields = highlightFields;
  }

  @Override
  public String toString() {
    // Every field is followed by ", ", the last one included, so fields a and b give "{a, b, }"; a
    // null list makes the loop throw.
    String out = "EntityInstance with Uid: " + uid + ", highlight fields: {";
    for (SingleHighlightedField s : highlightFields) {
      out += (s + ", ");
    }
    return out + "}";
  }
}
