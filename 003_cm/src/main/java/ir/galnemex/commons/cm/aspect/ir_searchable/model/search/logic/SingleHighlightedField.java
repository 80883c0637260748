/*
 * Holds one highlighted field's name and its text fragments, keeping the list it is given;
 * HighlightSearchResponse collects these objects and embeds their toString.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import java.util.ArrayList;

public class SingleHighlightedField {
  private String fieldName;

  private ArrayList<String> fragments;

  public String getFieldName() {
    return fieldName;
  }

  public ArrayList<String> getFragments() {
    return fragments;
  }

  public SingleHighlightedField(String fieldName, ArrayList<String> fragments) {
    this.fieldName = fieldName;
    this.fragments = fragments;
  }

  @Override
  public String toString() {
    // Every fragment is followed by ", ", so fragments x and y give "field: f, fragments: [x, y,
    // ]".
    String out = "field: " + fieldName + ", fragments: [";
    for (String s : fragments) {
      out += (s + ", ");
    }
    return out + "]";
  }
}
