/*
 * Reads per-property search options from a PropertyInfo's search params JSON. When the params
 * object or a key is missing or JSON null, it falls back to a default.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;

public class PropertyInfoSearchParamsParser {

  public static Boolean isAnalyzed(PropertyInfo propertyInfo) {
    // A missing "analyzed" key counts as analyzed, hence the default of true; asBoolean returns
    // false for values it cannot read as a boolean.
    if (propertyInfo.getSearchParams() != null && !propertyInfo.getSearchParams().isNull()
        && propertyInfo.getSearchParams().get("analyzed") != null
        && !propertyInfo.getSearchParams().get("analyzed").isNull()) {
      return propertyInfo.getSearchParams().get("analyzed").asBoolean();
    }
    return true;
  }

  public static float getScore(PropertyInfo propertyInfo) {
    if (propertyInfo.getSearchParams() != null && !propertyInfo.getSearchParams().isNull()
        && propertyInfo.getSearchParams().get("boost") != null
        && !propertyInfo.getSearchParams().get("boost").isNull()) {
      // The boost is read as text and parsed, so both 2 and "2.5" work; text that is not a number
      // throws NumberFormatException.
      return Float.valueOf(propertyInfo.getSearchParams().get("boost").asText());
    }
    return 1f;
  }
}
