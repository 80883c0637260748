/*
 * Shared constants for MongoDB index specifications: the text index type and the ascending key
 * value.
 */
package ir.galnemex.commons.cm.core.db;

public interface MongoIndexes {
    public static final String INDEX_TYPE_TEXT = "text";
    public static final int INDEX_REGULAR = 1;
}
