/*
 * Text-search modes for IRAdvanceTextSearchRestriction; each constant's toString returns its name
 * in lower case, such as exact.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.criterion.restriction;

public enum IRAdvanceTextSearchOperator{
    MIN {
        public String toString() {
            return "min";
        }
    },NONE {
        public String toString() {
            return "none";
        }
    },
    EXACT {
        public String toString() {
            return "exact";
        }
    }
}
