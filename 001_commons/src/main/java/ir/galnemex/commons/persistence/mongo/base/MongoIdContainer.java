/*
 * Lets DAOs read and assign the string form of an entity's Mongo id.
 */
package ir.galnemex.commons.persistence.mongo.base;

public interface MongoIdContainer {
	public String getId();
	public void setId(String id);
}
