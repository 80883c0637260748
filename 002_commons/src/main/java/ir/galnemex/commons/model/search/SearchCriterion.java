/*
 * Marker interface with no methods that types the entries held in a SearchQuery.
 */
package ir.galnemex.commons.model.search;

public interface SearchCriterion {

}
