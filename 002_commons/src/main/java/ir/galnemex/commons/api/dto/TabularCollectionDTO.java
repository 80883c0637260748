package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.search.field.dto.AbstractFieldInfoDTO;

import java.util.Collection;

/**
 * Represents the result of a search operation to be used in the UI.
 * 
 * <br><br><p>
 * Also note that a {@link TabularCollectionDTO} is actually only a 
 * list of <tt>&lt;T&gt;</tt> objects plus some info about fields
 * that are included in those {@code<T>} objects.
 *
 * @param <T> The type of collection items contained in this {@link TabularCollectionDTO}.
 */
public interface TabularCollectionDTO<T> extends RootDTOConstants {

	/**
	 * @return total number of objects matching the 
	 * search criteria.
	 */
	@JsonProperty(JSON_KEY_TOTAL_COUNT)
	long getTotalCount();

	/**
	 * It then depends on individual {@link TabularCollectionDTO}
	 * implementation what exactly {@code T} is.
	 * 
	 * @return a list of objects (or something) of the type specified by {@code<T>}.
	 */
	@JsonProperty(JSON_KEY_ITEMS)
	Collection<T> getItems();
	
	/**
	 * @return actually a list of all those fields contained
	 * in {@code items} of this {@link TabularCollectionDTO}.
	 */
	@JsonProperty(JSON_KEY_FIELDS)
	Collection<AbstractFieldInfoDTO<?>> getFields();
	
}//I
