/*
 * Holds JSON property names shared by DTOs, such as the keys TabularCollectionDTO puts on its
 * getters.
 */
package ir.galnemex.commons.api.dto;

public interface RootDTOConstants {
	
	public static final String JSON_KEY_UID = "uid";
	public static final String JSON_KEY_TOTAL_COUNT = "totalCount";
	public static final String JSON_KEY_ITEMS = "items";
	public static final String JSON_KEY_FIELDS = "fields";

}//I
