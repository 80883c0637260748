/*
 * Shared string keys naming value types such as int or timestamp; as interface constants, classes
 * that implement the interface can use them unqualified.
 */
package ir.galnemex.commons.model.search.types;

public interface CommonTypeKeys {

	public final static String TYPE_KEY__COMPOUND = "comp";
	public final static String TYPE_KEY__STRING = "string";
	public final static String TYPE_KEY__INTEGER = "int";
	public final static String TYPE_KEY__LONG = "long";
	public final static String TYPE_KEY__DOUBLE = "double";
	public final static String TYPE_KEY__BOOL = "bool";
	public final static String TYPE_KEY__TIMESTAMP = "timestamp";

}
