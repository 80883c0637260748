/*
 * Marks a field whose value is a nested DTO, described by its own field context.
 */
package ir.galnemex.commons.api.search.field;

public interface DtoFieldInfo<T, D> extends FieldInfo<T> {
    FieldInfoContext<D> getFieldInfoContext();
}
