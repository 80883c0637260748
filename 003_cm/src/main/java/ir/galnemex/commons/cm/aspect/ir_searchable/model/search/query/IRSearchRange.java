/*
 * Bounds of one date-range bucket; null end means unbounded.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.query;

class IRSearchRange {
	Long to, from;

	public IRSearchRange(Long from, Long to) {
		this.from = from;
		this.to = to;
	}
}
