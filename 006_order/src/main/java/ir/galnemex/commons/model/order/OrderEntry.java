/*
 * Contract for one sort criterion: a key and its direction.
 */
package ir.galnemex.commons.model.order;

import java.io.Serializable;

public interface OrderEntry extends Serializable, Cloneable {

    String getOrderKey();

    OrderDirection getOrderDirection();

}
