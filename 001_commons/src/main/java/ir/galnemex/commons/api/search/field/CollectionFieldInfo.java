package ir.galnemex.commons.api.search.field;

import java.util.Collection;

/**
 * A field whose value is a collection, with each element described by its own field-info.
 */
public interface CollectionFieldInfo<T, C extends Collection<T>> extends FieldInfo<C> {

	/**
	 * @return field-info of elements of the field.
	 */
	public FieldInfo<T> getElementFieldInfo();
}
