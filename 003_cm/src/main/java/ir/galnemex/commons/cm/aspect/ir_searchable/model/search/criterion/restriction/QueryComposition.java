package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

/**
 * Composition method of search criteria.
 * 
 */
public enum QueryComposition {
	/**
	 * OR lets any criterion match. AND requires every one to match.
	 */
	OR, AND;
}
