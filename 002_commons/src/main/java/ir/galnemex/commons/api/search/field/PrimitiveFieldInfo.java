/*
 * A scalar field that also reports its type key and whether it is sortable.
 */
package ir.galnemex.commons.api.search.field;

public interface PrimitiveFieldInfo<T> extends FieldInfo<T> {

    boolean isSortable();

    String getTypeKey();
}
