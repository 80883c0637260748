/*
 * Declares the string keys that code tagging values by type (compound, string, integer, long,
 * double, boolean, timestamp, collection) shares instead of repeating the literals.
 */
package ir.galnemex.commons.model.search.types;

public interface CommonTypeKeys {

	public static final String TYPE_KEY__COMPOUND = "comp";
	public static final String TYPE_KEY__STRING = "string";
	public static final String TYPE_KEY__INTEGER = "int";
	public static final String TYPE_KEY__LONG = "long";
	public static final String TYPE_KEY__DOUBLE = "double";
	public static final String TYPE_KEY__BOOL = "bool";
	public static final String TYPE_KEY__TIMESTAMP = "timestamp";
	public static final String TYPE_KEY__COLLECTION = "collection";

}
