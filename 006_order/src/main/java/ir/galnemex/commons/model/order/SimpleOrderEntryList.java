/*
 * Wraps a mutable list of order entries, with chainable add methods and static create factories
 * that start from an empty ArrayList.
 */
package ir.galnemex.commons.model.order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleOrderEntryList implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Held by reference: the constructor and setter store the given list and the getter returns
     * that same list, so changes made outside show through here.
     */
    private List<OrderEntry> orderEntries;

    public List<OrderEntry> getOrderEntries() {
        return orderEntries;
    }

    public void setOrderEntries(List<OrderEntry> orderEntries) {
        this.orderEntries = orderEntries;
    }

    public SimpleOrderEntryList(List<OrderEntry> orderEntries) {
        setOrderEntries(orderEntries);
    }

    public SimpleOrderEntryList() {
        this(new ArrayList<OrderEntry>());
    }

    public SimpleOrderEntryList add(OrderEntry orderEntry) {
        // Appends at the end and returns this, so calls chain, as in create().add("a",
        // ASCENDING).add("b", DESCENDING).
        getOrderEntries().add(orderEntry);
        return this;
    }

    public SimpleOrderEntryList add(String orderKey, OrderDirection orderDirection) {
        return add(new SimpleOrderEntry(orderKey, orderDirection));
    }

    @Override
    protected SimpleOrderEntryList clone() {
        try {
            // super.clone copies the field reference, so the clone and the original share one
            // entry list.
            return (SimpleOrderEntryList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // Should never happen!
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getOrderEntries();
    }

    public static SimpleOrderEntryList create() {
        return new SimpleOrderEntryList();
    }

    public static SimpleOrderEntryList create(OrderEntry orderEntry) {
        return create().add(orderEntry);
    }

    public static SimpleOrderEntryList create(String orderKey, OrderDirection orderDirection) {
        return create().add(orderKey, orderDirection);
    }

}
