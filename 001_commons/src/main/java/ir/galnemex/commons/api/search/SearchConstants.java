/*
 * Shared JSON key names for restriction objects, inherited as constants by classes that implement
 * this interface.
 */
package ir.galnemex.commons.api.search;

public interface SearchConstants {

	String RESTRICTION_TYPE = "type";
	String RESTRICTION_FIELD = "field";
	String RESTRICTION_FIELD2 = "field2";
	String RESTRICTION_VALUE = "value";
	String RESTRICTION_VALUE2 = "value2";
	String RESTRICTION_COLLECTION = "collection";
	String RESTRICTION_OPERANDS = "operands";

}
