package ir.galnemex.commons.api.dto;

import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;

import java.util.Collection;

/**
 * A simple {@link TabularCollectionDTO} interface implementation.
 * 
 * @param <T> A type of collection items contained in this {@link SimpleTabularCollectionDTO}.
 */
public class SimpleTabularCollectionDTO<T> implements TabularCollectionDTO<T> {
	
	/**
	 * The full number of matches, which can exceed the size of items. For example, a page of 20
	 * items can come with a totalCount of 135.
	 */
	private long totalCount;
	/**
	 * The no-arg constructor leaves items and fields null and totalCount 0.
	 */
	private Collection<T> items;
	private Collection<AbstractFieldInfoDTO<?>> fields;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTotalCount() {
		return totalCount;
	}//m
	
	/**
	 * Sets {@code totalCount} property 
	 * @param count the totalCount to set
	 */
	public void setTotalCount(long count) {
		this.totalCount = count;
	}//m

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<T> getItems() {
		return items;
	}//m
	
	/**
	 * Sets {@code items} property.
	 * 
	 * @param items 
	 * An object (or a list of objects) of the type identified by
	 * {@code<T>}.
	 */
	public void setItems(Collection<T> items) {
		this.items = items;
	}//m
	
	/**
	 * @return the fieldsInfo
	 */
	@Override
	public Collection<AbstractFieldInfoDTO<?>> getFields() {
		return fields;
	}//m

	/**
	 * @param fields the fields to set
	 */
	public void setFields(Collection<AbstractFieldInfoDTO<?>> fields) {
		this.fields = fields;
	}//m
	
	/**
	 * Initializes this {@link SimpleTabularCollectionDTO} with the given values.
	 * 
	 * @param dtoItems
	 * a list of objects (or something) of the type specified by {@code<T>}.
	 * @param totalCount
	 * number of total items.
	 * @param fieldInfo
	 * fields included in {@code dtoItems}
	 */
	public void loadFrom(Collection<T> dtoItems, long totalCount, Collection<AbstractFieldInfoDTO<?>> fieldInfo) {
		// Stores the given references as they are, with no copying, so later changes to those
		// collections show through here.
		setTotalCount(totalCount);
		setItems(dtoItems);
		setFields(fieldInfo);		
	}//m
	
	/**
	 * Creates an empty {@link SimpleTabularCollectionDTO}.
	 */
	public SimpleTabularCollectionDTO() {		
	}//C

	/**
	 * Creates a {@link SimpleTabularCollectionDTO} with the specified {@code dtoItems}, {@code totalCount}
	 * and {@code fields}.
	 * 
	 * @param dtoItems
	 * a list of objects (or something) of the type specified by {@code<T>}.
	 * @param totalCount
	 * number of total items.
	 * @param fieldInfo
	 * fields included in {@code dtoItems}
	 */
	public SimpleTabularCollectionDTO(Collection<T> dtoItems, long totalCount,
				Collection<AbstractFieldInfoDTO<?>> fieldInfo) {
		loadFrom(dtoItems, totalCount, fieldInfo);
	}//C
	
	@Override
	public String toString() {
		// Calls toString on every item and field, so the output grows with the collection size.
		return new StringBuilder()
			.append(getClass().getSimpleName()).append("{")
			
			.append("totalCount: ").append(getTotalCount()).append(", ")
			.append("items: ").append(getItems()).append(", ")
			.append("fields: ").append(getFields())
			
			.append("}")
			.toString();
	}//m
	
}//c
