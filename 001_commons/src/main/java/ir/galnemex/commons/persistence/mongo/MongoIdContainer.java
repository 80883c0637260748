/*
 * Lets an object stored in Mongo expose and replace its string id.
 */
package ir.galnemex.commons.persistence.mongo;

public interface MongoIdContainer {

    String getId();

    void setId(String id);
}
