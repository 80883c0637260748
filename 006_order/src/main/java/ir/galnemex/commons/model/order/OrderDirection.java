/*
 * Two sort directions, with checks for each, a way to flip one, and a factory that builds one from
 * a boolean.
 */
package ir.galnemex.commons.model.order;

public enum OrderDirection {

    ASCENDING,

    DESCENDING;

    public boolean isAscending() {
        return this == ASCENDING;
    }

    public boolean isDescending() {
        return this == DESCENDING;
    }

    public OrderDirection getReverse() {
        return this == ASCENDING ? DESCENDING : ASCENDING;
    }

    /**
     * Maps true to ASCENDING and false to DESCENDING, the inverse of isAscending.
     */
    public static OrderDirection valueOf(boolean ascending) {
        return (ascending ? ASCENDING : DESCENDING);
    }

}
