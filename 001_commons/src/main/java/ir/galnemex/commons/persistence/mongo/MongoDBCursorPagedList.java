/*
 * Presents the results of one fixed Mongo filter as a paged list of Jackson ObjectNodes. The
 * filter is rerun for each page and each size request, and no cursor is held between calls. The
 * collection, filter and sort document come from the constructor. getItems applies sort, skip and
 * limit, then parses each document's JSON text into a tree. getTotalSize counts matches of the
 * same filter.
 */
package ir.galnemex.commons.persistence.mongo;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.paged_list.api.PagedList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MongoDBCursorPagedList implements PagedList<ObjectNode> {

    private static final long serialVersionUID = 1L;

    private DBCollection collection;
    private BasicDBObject query;
    private BasicDBObject orderEntries;

    public MongoDBCursorPagedList(DBCollection collection, BasicDBObject query, BasicDBObject orderEntries) {
        super();
        this.collection = collection;
        this.query = query;
        this.orderEntries = orderEntries;
    }

    /**
     * Shared by all instances. The disabled auto-detection and indenting only affect
     * serialization, and this class uses the mapper only for readTree.
     */
    private static ObjectMapper objectMapper;
    static {
        objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.AUTO_DETECT_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);
        objectMapper.configure(MapperFeature.AUTO_DETECT_FIELDS, false);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    /**
     * Parses the JSON form of the given DB object into an {@link ObjectNode}.
     */
    protected ObjectNode convertToObjectNode(DBObject dbObject) {
        try {
            // The document's toString output is parsed as JSON. The cast relies on the root being
            // a JSON object, which a Mongo document is.
            return (ObjectNode) objectMapper.readTree(dbObject.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<ObjectNode> getItems(long startItemIndex, int pageSize) {
        // Example: startItemIndex 40 and pageSize 20 skip the first 40 matches in sort order and
        // return at most 20, items 40 to 59. The start index is cast to int because skip takes an
        // int.
        DBCursor cursor = collection.find(query).sort(orderEntries).skip((int) startItemIndex).limit(pageSize);
        List<ObjectNode> result = new ArrayList<ObjectNode>();
        while (cursor.hasNext()) {
            final DBObject res = cursor.next();
            ObjectNode node = convertToObjectNode(res);
            result.add(node);
        }
        return result;
    }

    @Override
    public long getTotalSize() {
        // Counts with the filter alone, so sort order and paging never change the total.
        return collection.find(query).count();
    }

    @Override
    public MongoDBCursorPagedList clone() {
        try {
            return (MongoDBCursorPagedList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
