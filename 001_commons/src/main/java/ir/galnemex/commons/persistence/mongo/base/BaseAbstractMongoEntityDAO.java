/*
 * Generic MongoDB persistence base for one entity type. Subclasses supply the class, the
 * collection name and the id getter, and inherit insert, update, lookup, delete, count and paged
 * search. Entities reach the collection through Jackson: convertToDBObject turns an entity into a
 * document, putting its string id under _id as an ObjectId. convertToEntity parses the document's
 * JSON back and copies _id into the entity. Entities are found either by Mongo _id or by an extuid
 * field whose name comes from getEntityPropertyNameForExtuid__. search builds a filter and a sort
 * document once and wraps them in a MongoPagedList, which queries the collection page by page.
 */
package ir.galnemex.commons.persistence.mongo.base;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.model.EntityByExtuidFinder;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.order.OrderDirection;
import ir.galnemex.commons.model.order.OrderEntry;
import ir.galnemex.commons.model.search.InvalidSearchQueryException;
import ir.galnemex.commons.model.search.SearchCriterion;
import ir.galnemex.commons.model.search.SearchQuery;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.paged_list.api.PagedList;
import ir.galnemex.commons.persistence.mongo.MongoDBSearcher;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseAbstractMongoEntityDAO<E extends ir.galnemex.commons.persistence.mongo.MongoIdContainer> extends MongoDBSearcher implements EntityByExtuidFinder<E>,ir.galnemex.commons.persistence.mongo.MongoQueryOperators{
	
	private final static transient Logger logger = Logger.getLogger(BaseAbstractMongoEntityDAO.class);
	
	@Autowired
	MongoDBManager mongoDBManager;
	
	/**
	 * The concrete class is used both for Jackson deserialization and for reflective creation in
	 * createNew, so it needs a no-argument constructor.
	 */
	protected abstract Class<E> getReferenceClass();
	
	/**
	 * This is the identifier that save and saveOrUpdate return; the subclass defines it, and it
	 * need not equal the Mongo _id.
	 */
	protected abstract String getId(E obj);
	protected abstract String getCollectionName();
	
	protected String getReferenceClassName() {
		return getReferenceClass().getName();
	}
	
	/**
	 * Evaluated once while the base class is constructed; every extuid query and delete uses this
	 * field rather than calling the getter again.
	 */
	final protected String entityPropertyNameForExtuid__ = getEntityPropertyNameForExtuid__();
	protected String getEntityPropertyNameForExtuid__() {
		return "extuid";
	}
	/**
	 * Names the public setter with one String parameter that setExtuid invokes. For an entity
	 * created by getOrCreateByExtuid to be found later by getByExtuid, this setter has to fill the
	 * property that getEntityPropertyNameForExtuid__ names.
	 */
	protected String getEntitySetterNameForExtuid__() {
		return "setExtuid";
	}
	
	protected final static String PROP_ID = "_id";

	@Autowired
	protected UidGenerator uidGenerator;
	

	protected DBCollection getCollection() {
		return mongoDBManager.getCollection(getCollectionName());
	}
	
	/**
	 * Inserts a new document. When the entity has no id, the driver assigns an ObjectId into the
	 * document's _id, which is copied back as a string so later update calls can match it.
	 * Inserting an id that is already stored fails with a duplicate key error.
	 */
	public String save(E obj){
		
		DBObject dbObject = convertToDBObject(obj);
		getCollection().insert(dbObject);
		if (obj.getId() == null) obj.setId(dbObject.get(PROP_ID).toString());
		return getId(obj);
	}
	
	/**
	 * Replaces the whole stored document matched by _id, so fields absent from the entity are gone
	 * afterwards. A null or malformed id fails while the ObjectId is built, before any query runs.
	 */
	public void update(E obj) {
		getCollection().update(getQueryForId(obj.getId()), convertToDBObject(obj));
	}
	
	/**
	 * DBCollection.save replaces the document with the same _id, or inserts when there is no _id,
	 * so one call covers both cases.
	 */
	public String saveOrUpdate(E obj) {
		DBObject dbObject = convertToDBObject(obj);
		getCollection().save(dbObject);
		if (obj.getId() == null) obj.setId(dbObject.get(PROP_ID).toString());
		return getId(obj);
	}

	public List<E> findAll(int startIndex,int length){
		return findAll(startIndex, length, null);
	}
	
	public List<E> findAll(){
		// A limit of 0 means no limit in MongoDB, so with skip 0 this returns every document.
		return findAll(0, 0);		
	}
	
	/**
	 * Example: startIndex 20 and length 10 skip 20 documents and return at most 10. The sort
	 * travels with the query, so it applies before skip and limit even though it is set last.
	 */
	public List<E> findAll(int startIndex,int length,OrderEntry defaultOrder){
		DBCursor cursor=getCollection().find();
		cursor=cursor.skip(startIndex).limit(length);
		if (defaultOrder!=null)
			cursor=cursor.sort(getOrderDbObject(defaultOrder));
		return convertToEntityList(cursor.toArray());
	}
	
	public List<E> findAll(OrderEntry defaultOrder) {
		return findAll(0, 0, defaultOrder);
	}
	
	@Override
	public E getByExtuid(String extuid) {
		// findOne returns null when nothing matches, and convertToEntity passes that null through;
		// if several documents share an extuid, only one is returned.
		return convertToEntity(getCollection().findOne(new BasicDBObject(entityPropertyNameForExtuid__, extuid)));
	}
		
	@Override
	public E getExistingByExtuid(String extuid) throws EntityObjectNotFoundException {
		E obj=getByExtuid(extuid);
		if (obj == null)
			throw new EntityObjectNotFoundException(extuid,getReferenceClass());
		return obj;
	}
	
	/**
	 * Uses Class.getMethod, so only a public setter is found, inherited ones included; lookup and
	 * invocation failures both surface as IllegalStateException.
	 */
	protected void setExtuid(E obj,String extuid) {
		final Class<?> cl = obj.getClass();
		final Method method;
		try {	
			method = cl.getMethod(getEntitySetterNameForExtuid__(), String.class);
		} 
		catch (NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException("Could not access method '" + getEntitySetterNameForExtuid__() + "(String)' of class " + getReferenceClassName(), e);
		}
		try {	
			method.invoke(obj, extuid);
		} 
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IllegalStateException("Could not successfully invoke method '" + getEntitySetterNameForExtuid__() + "(String)' of class " + getReferenceClassName(), e);
		}
	}
	
	/**
	 * The created entity is only built and given its extuid here, not stored; the caller has to
	 * save it. With creationAllowed false, a missing extuid yields null.
	 */
	public E getOrCreateByExtuid(String extuid, boolean creationAllowed) {
		E e = getByExtuid(extuid);
		if (e == null && creationAllowed) {		
			e = createNew();
			setExtuid(e, extuid);
		}
		return e;
	}
	
	/**
	 * Matching uses $in, so extuids with no document are simply absent from the result. Duplicates
	 * in the input still give one document each, and the result follows collection order, not
	 * input order.
	 */
	public List<E> getAllByExtuids(Collection<String> extuids) {
		BasicDBObject dbObject = new BasicDBObject(entityPropertyNameForExtuid__,new BasicDBObject("$in",extuids));
		return convertToEntityList(getCollection().find(dbObject).toArray());
	}
	
	public E getByMongoId(String id) {		
		return convertToEntity(getCollection().findOne(getQueryForId(id)));
	}
	
	public E getExistingByMongoId(String id) throws EntityObjectNotFoundException {
		E obj=getByMongoId(id);
		if (obj == null)
			throw new EntityObjectNotFoundException(id,getReferenceClass());
		return obj;
	}
	
	public List<E> getAllByMongoIds(Collection<String> ids) {
		// stored ids are ObjectIds, so the given strings are converted before matching
		List<ObjectId> objectIds=new ArrayList<ObjectId>();
		for(String id:ids){
			// Any string that is not a valid ObjectId makes this constructor throw
			// IllegalArgumentException before the query runs.
			objectIds.add(new ObjectId(id));
		}
		BasicDBObject dbObject = new BasicDBObject(PROP_ID,new BasicDBObject("$in",objectIds));
		return convertToEntityList(getCollection().find(dbObject).toArray());
	}
	
	
	public long getCount() {
		return getCollection().getCount();
	}
	
	/**
	 * Requires an accessible no-argument constructor; any reflective failure is rethrown
	 * unchecked.
	 */
	public E createNew(){
		try {
			return getReferenceClass().newInstance();
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * MongoPagedList reads pages through this method. An empty orderQuery keeps natural order, and
	 * a length of 0 returns everything from startIndex on.
	 */
	protected List<E> find(DBObject searchQuery,int startIndex,int length,DBObject orderQuery){
		DBCursor cursor=getCollection().find(searchQuery);
		cursor=cursor.sort(orderQuery);
		cursor=cursor.skip(startIndex).limit(length);
		return convertToEntityList(cursor.toArray());
	}
	
	protected long getCount(DBObject searchQuery){
		return getCollection().count(searchQuery);
	}
	

	public void dropCollection() {
		getCollection().drop();
	}
	
	/**
	 * Removes every document carrying this extuid, not just the first.
	 */
	public void deleteByExtuid(String extuid) {
		getCollection().remove(new BasicDBObject(entityPropertyNameForExtuid__, extuid));
	}
	
	public void deleteByMongoId(String id) {
		getCollection().remove(getQueryForId(id));
	}
	
	/**
	 * Nothing is read here: the filter and sort are built now, and an unknown order direction
	 * already throws IllegalArgumentException. Documents are fetched on each getItems call.
	 */
	public PagedList<E> search(SearchQuery searchQuery) throws InvalidSearchQueryException {
		return new MongoPagedList(getQuery(searchQuery), getOrderQuery(searchQuery));
    }

	
	/**
	 * Page view over one fixed filter and sort. Every getItems and getTotalSize call queries the
	 * collection again, so results follow later changes to the data.
	 */
	protected class MongoPagedList implements PagedList<E> {
        
        private static final long serialVersionUID = 1L;

        DBObject restirctionsQuery;
		DBObject ordersQuery;
		
		public MongoPagedList(DBObject restirctionsQuery,DBObject ordersQuery){
			this.restirctionsQuery=restirctionsQuery;
			this.ordersQuery=ordersQuery;
		}

		@Override
		public List<E> getItems(long startItemIndex, int pageSize) {
			// The long start index is narrowed to int, so values beyond Integer.MAX_VALUE do not
			// keep their value.
			return find(restirctionsQuery, (int)startItemIndex, pageSize, ordersQuery);
		}

		@Override
		public long getTotalSize() {
			return getCount(restirctionsQuery);
		}
		
		@Override
		public PagedList<E> clone() {
			return null;
		}
	}
	
	protected UidGenerator getUidGenerator(){
		return uidGenerator;
	}
	
	public String generateUid() {
		return getUidGenerator().generateUid();
    }
	
	/**
	 * Stored _id values are ObjectIds, so the string id is converted to match; a null or malformed
	 * id throws here.
	 */
	private DBObject getQueryForId(String id){
		return new BasicDBObject(PROP_ID,new ObjectId(id));
	}
	
	/**
	 * Keys are appended in the query's order, and that order sets sort priority. For example,
	 * entries (name, ascending) then (date, descending) give {name: 1, date: -1}.
	 */
	private DBObject getOrderQuery(SearchQuery searchQuery){
		BasicDBObject keys=new BasicDBObject();
		if ((searchQuery!=null)&&(searchQuery.getOrderEntries()!=null)){
			for(OrderEntry orderEntry:searchQuery.getOrderEntries()){
				keys.append(orderEntry.getOrderKey(), getOrderNumber(orderEntry.getOrderDirection()));
			}
		}
		return keys;
	}
	
	/**
	 * Each criterion is passed with the shared list to applySearchCriterion from MongoDBSearcher;
	 * the list's final size decides the filter's shape.
	 */
	private DBObject getQuery(SearchQuery searchQuery) throws InvalidSearchQueryException {
		BasicDBList dbList = new BasicDBList();
		if ((searchQuery!=null)&&(searchQuery.getCriteria()!=null)){
			for (SearchCriterion criterion:searchQuery.getCriteria()){
				applySearchCriterion(criterion, dbList);
			}
		}
		// A single condition is used as is, since wrapping it in $and would match the same
		// documents.
		if (dbList.size() == 1) return (DBObject)dbList.get(0);
        if (dbList.size() > 1) return new BasicDBObject("$and", dbList);
		return new BasicDBObject(); //Matches all
    }
	
	private DBObject getOrderDbObject(OrderEntry order) {
		return new BasicDBObject(order.getOrderKey(), getOrderNumber(order.getOrderDirection()));
	}
	
	/**
	 * Maps ascending to 1 and descending to -1, the values MongoDB sort documents use; null or any
	 * other value throws IllegalArgumentException.
	 */
	private int getOrderNumber(OrderDirection orderDirection) {
		if (OrderDirection.ASCENDING.equals(orderDirection)) {			
			return 1;
		} else if (OrderDirection.DESCENDING.equals(orderDirection)) {
			return -1;
		} else {
			throw new IllegalArgumentException("Order \"" + orderDirection + "\" is not a valid order. Valid orders are: " + OrderDirection.ASCENDING + "," + OrderDirection.DESCENDING);
		}
	}
		
	@SuppressWarnings({ "unchecked", "deprecation" })
	private E convertToEntity(DBObject dbObject){
		try {
        	if (dbObject==null) return null;
            E entity=ObjectMapperProvider.getForgivingObjectMapper().readValue(dbObject.toString(), getReferenceClass());
            entity.setId(dbObject.get(PROP_ID).toString());
			return entity;
        } catch (IOException e) {
        	throw new IllegalArgumentException(e);
        }
	}
	
	@SuppressWarnings("deprecation")
	protected DBObject convertToDBObject(E obj){
		BasicDBObject value = ObjectMapperProvider.getObjectMapper().convertValue(obj, BasicDBObject.class);
		if (obj.getId()!=null) {
			value.put(PROP_ID,new ObjectId(obj.getId()));
		}
		return value;
	}
	
	/**
	 * Keeps input order and converts each document on its own; an empty list gives an empty list.
	 */
	private List<E> convertToEntityList(List<DBObject> l){
		List<E> result=new ArrayList<E>();
		for(DBObject dbObject:l){
			E value=convertToEntity(dbObject);
			result.add(value);
		}
		return result;
	}
	
}
