/*
 * Stores a dirty flag for each entity type key's search mapping in a MongoDB collection, one
 * document per key holding the key and the flag. getMappingState reads the flag and returns null
 * when no record exists, add inserts a new record, and update rewrites the flag of an existing
 * one. Every call fetches the collection afresh from the shared MongoDB manager, so a name set
 * through the setter applies from the next call onward.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.dao;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.core.db.MongoIndexes;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;

public class IRSearchEntityTypeMappingStatusDAO implements MongoIndexes {

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    private static final String FIELD__ENTITY_TYPE_KEY = "entityTypeKey";
    private static final String FIELD__IS_DIRTY = "isDirty";

    /**
     * Default collection name, read again on every getCollection call.
     */
    private String collectionName = "CM_IR_SEARCH_MAPPINGS";

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // Getters and Setters
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // Queries
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public Boolean getMappingState(final String entityTypeKey) {
        DBObject searchQuery = new BasicDBObject(FIELD__ENTITY_TYPE_KEY, entityTypeKey);
        // findOne returns the first matching document or null; if several documents share the key,
        // this query does not fix which one is returned.
        DBObject item = getCollection().findOne(searchQuery);
        // Null marks a key that was never recorded, kept apart from a stored false.
        if (item == null) {
            return null;
        }
        // A document without the isDirty field also yields null here, and a stored value that is
        // not a boolean fails the cast with ClassCastException.
        return (Boolean) item.get(FIELD__IS_DIRTY);
    }

    private DBCollection getCollection() {
        // Fetched per call from the shared MongoDB manager; the second argument is a key document
        // in MongoDB's text-index form over entityTypeKey.
        return MongoDBManager.getInstance().getOrCreateCollection( //
                getCollectionName(), //
                new BasicDBObject().append(FIELD__ENTITY_TYPE_KEY, "text") //
        );
    }

    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // --------------------------------------------
    // Actions
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//
    // ----------------------------------------------------------------------------------------------//

    public void add(String entityTypeKey, boolean state) {
        DBObject object = new BasicDBObject();
        object.put(FIELD__ENTITY_TYPE_KEY, entityTypeKey);
        object.put(FIELD__IS_DIRTY, state);

        // Plain insert with no existence check, so calling add twice for one key stores two
        // documents; callers are expected to look the key up first.
        getCollection().insert( //
                object //
        );
    }

    public void update(String key, boolean state) {
        DBObject searchQuery = new BasicDBObject(FIELD__ENTITY_TYPE_KEY, key);
        DBObject updateQuery = new BasicDBObject("$set", new BasicDBObject(FIELD__IS_DIRTY, state));
        // The legacy two-argument update changes only the first matching document and inserts
        // nothing when the key is absent, so the record must already exist; $set leaves
        // entityTypeKey untouched.
        getCollection().update(searchQuery, updateQuery);
    }

}
