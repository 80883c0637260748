/*
 * Exposes the entities of one type as a paged list over MongoDB that queries only on demand. The
 * constructors only record the DAO, the type, the deletion access, an optional filter and an
 * optional sort. getUnsortedCursor builds the filter whenever it is needed, getItems adds sort and
 * paging on top of it, and getTotalSize counts its matches. Those calls modify the stored query
 * object, which is why clone copies it.
 */
package ir.galnemex.commons.cm.model.entity_instance.dao;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.paged_list.api.PagedList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EntityInstancePagedList implements PagedList<EntityInstance> {

    private static final long serialVersionUID = 1L;

    private EntityInstanceDAO entityInstanceDAO;
    private EntityType entityType;
    private boolean hasAccessToDeletedEntities;
    /**
     * Stays null unless a constructor taking an OrderEntry was used; in that case getItems sorts
     * by it.
     */
    private DBObject sortElement;
    private BasicDBObject query;

    public EntityInstancePagedList(final EntityInstanceDAO entityInstanceDAO, final EntityType entityType,
            final boolean hasAccessToDeletedEntities, final OrderEntry orderEntry, final BasicDBObject query) {
        this(entityInstanceDAO, entityType, hasAccessToDeletedEntities, query);
        sortElement = getSortElement(orderEntry);
    }

    public EntityInstancePagedList(final EntityInstanceDAO entityInstanceDAO, final EntityType entityType,
            final boolean hasAccessToDeletedEntities, final OrderEntry orderEntry) {
        this(entityInstanceDAO, entityType, hasAccessToDeletedEntities);
        sortElement = getSortElement(orderEntry);
    }

    /**
     * Keeps the caller's query object by reference; later cursor building appends to that same
     * object.
     */
    public EntityInstancePagedList(final EntityInstanceDAO entityInstanceDAO, final EntityType entityType,
            final boolean hasAccessToDeletedEntities, final BasicDBObject query) {
        this(entityInstanceDAO, entityType, hasAccessToDeletedEntities);
        this.query = query;
    }

    public EntityInstancePagedList(final EntityInstanceDAO entityInstanceDAO, final EntityType entityType,
            final boolean hasAccessToDeletedEntities) {
        this.entityInstanceDAO = entityInstanceDAO;
        this.entityType = entityType;
        this.hasAccessToDeletedEntities = hasAccessToDeletedEntities;
        this.sortElement = null;
        this.query = null;
    }

    /**
     * Defaults to _id ascending and falls back part by part. An OrderEntry with key "name" and no
     * direction gives {name: 1}; a blank key with a non-ascending direction gives {_id: -1}. Any
     * direction other than ASCENDING maps to -1.
     */
    private DBObject getSortElement(final OrderEntry orderEntry) {
        BasicDBObject out = new BasicDBObject();
        String orderKey = "_id";
        OrderDirection orderDirection = OrderDirection.ASCENDING;// default
        
        if (orderEntry != null) {
            String ok = orderEntry.getOrderKey();
            if (StringUtils.isNotBlank(ok)) {
                orderKey = ok;
            }
            OrderDirection od = orderEntry.getOrderDirection();
            if (od != null) {
                orderDirection = od;
            }
        }
        // ok and direction are set;
        int sortItem = -1;
        if (OrderDirection.ASCENDING.equals(orderDirection)) {
            sortItem = 1;
        }
        out.put(orderKey, sortItem);
        return out;
    }

    @Override
    public List<EntityInstance> getItems(long startItemIndex, int pageSize) {
        final DBCursor cursor;
        
        cursor = getUnsortedCursor();
        if (sortElement != null)
            cursor.sort(sortElement);
        // The start index is one-based here: start 1 with page size 10 skips 0 and takes 10, and
        // start 11 skips 10. Page size -1 returns all matches and ignores the start index. The
        // long index is cast to int.
        if (pageSize != -1)
            cursor.skip((int) startItemIndex - 1).limit(pageSize);
        
        List<EntityInstance> result = new ArrayList<EntityInstance>();
        while (cursor.hasNext()) {
            DBObject res = cursor.next();
            ObjectNode node = entityInstanceDAO.getMongoDBManager().convertToObjectNode(res);
            node.remove(EntityInstanceDAO.TYPE_DISCRIMINATOR_KEY);
            result.add(new EntityInstance(entityType, node));
        }
        return result;
    }

    /**
     * Creates the query field if needed and appends to it in place. Because append replaces
     * existing keys, calls after the first leave the query unchanged. A caller-supplied query
     * object therefore also gains the _isDeleted and __type entries.
     */
    private DBCursor getUnsortedCursor() {
        String type = entityType.getKey();
        if (query == null) {
            query = new BasicDBObject();
            
        }
        if (!hasAccessToDeletedEntities) {
            query.append("_isDeleted",
                    new BasicDBObject("$ne", Boolean.valueOf(true)));
        }
        DBCollection collection = entityInstanceDAO.getCollection(entityType);
        query = query.append(EntityInstanceDAO.TYPE_DISCRIMINATOR_KEY, type);
        return collection.find(query);
    }

    /**
     * Counts matches of the same filter that getItems uses, ignoring sort and paging.
     */
    @Override
    public long getTotalSize() {
        DBCursor unsortedCursor = getUnsortedCursor();
        return unsortedCursor.count();
    }

    @Override
    public PagedList<EntityInstance> clone() {
        // The new BasicDBObject copies the top-level entries, so later in-place appends on either
        // list do not reach the other; the sort object stays shared.
        EntityInstancePagedList copy = new EntityInstancePagedList(entityInstanceDAO, entityType,
                hasAccessToDeletedEntities, query == null ? null : new BasicDBObject(query));
        copy.sortElement = sortElement;
        return copy;
    }
}
