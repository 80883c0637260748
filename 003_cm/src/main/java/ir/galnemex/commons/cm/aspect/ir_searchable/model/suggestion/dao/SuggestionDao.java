/*
 * Declares an empty public class with no fields or methods.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.suggestion.dao;

public class SuggestionDao {
}
