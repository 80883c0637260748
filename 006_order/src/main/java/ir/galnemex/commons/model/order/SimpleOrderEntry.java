/*
 * Mutable order entry that holds a key and a direction, set through the setters by the
 * constructor, with cloning and a readable string form.
 */
package ir.galnemex.commons.model.order;

public class SimpleOrderEntry implements OrderEntry {

    private static final long serialVersionUID = 1L;

    private String orderKey;
    private OrderDirection orderDirection;

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    @Override
    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderDirection(OrderDirection orderDirection) {
        this.orderDirection = orderDirection;
    }

    @Override
    public OrderDirection getOrderDirection() {
        return orderDirection;
    }

    public SimpleOrderEntry(String orderKey, OrderDirection orderDirection) {
        setOrderKey(orderKey);
        setOrderDirection(orderDirection);
    }

    @Override
    protected SimpleOrderEntry clone() {
        try {
            // super.clone copies both field references, and the class is Cloneable through
            // OrderEntry, so the catch only wraps a checked exception.
            return (SimpleOrderEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // Should never happen!
        }
    }

    @Override
    public String toString() {
        // Produces text like SimpleOrderEntry(orderKey: 'name', orderDirection: ASCENDING).
        return getClass().getSimpleName() + "(orderKey: '" + getOrderKey() + "', orderDirection: " + getOrderDirection() + ")";
    }

}
