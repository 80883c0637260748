/*
 * JSON key names used inside restriction objects; classes that implement this interface, such as
 * SearchQueryConverter, can refer to them without qualification.
 */
package ir.galnemex.commons.api.search;

public interface SearchConstants {

	public static final String RESTRICTION_TYPE = "type";
	public static final String RESTRICTION_FIELD = "field";
	public static final String RESTRICTION_FIELD2 = "field2";
	public static final String RESTRICTION_VALUE = "value";
	public static final String RESTRICTION_VALUE2 = "value2";
	public static final String RESTRICTION_COLLECTION = "collection";
	public static final String RESTRICTION_OPERANDS = "operands";
}
