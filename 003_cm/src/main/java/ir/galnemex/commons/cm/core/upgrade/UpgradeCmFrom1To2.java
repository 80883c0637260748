/*
 * Migrates stored content-model data from its first layout to its second. Enum definitions move
 * from SQL tables into the enum manager, entity type schemas are rewritten, Mongo collections get
 * CM_ prefixes, every entity instance and its history is reshaped, and relation documents get a
 * field renamed. executeAll runs these steps in a fixed order that matters: upgradeEntityTypes
 * fills the three per-type field-name maps that upgradeEntityInstances reads, and upgradeRelations
 * acts only on CM_relation_col, which correctOtherCmCollectionNames creates by renaming. The enum,
 * schema and collection steps check for work already done, so a rerun skips those parts.
 * deleteOldData drops the legacy sources, including the entityDiff history read during the
 * instance step, so it belongs after a finished upgrade.
 */
package ir.galnemex.commons.cm.core.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import ir.galnemex.commons.cm.aspect.AspectManager;
import ir.galnemex.commons.cm.aspect.history_kept.Aspect_HistoryKept;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;
import ir.galnemex.commons.cm.core.special_field.SpecialField;
import ir.galnemex.commons.cm.core.special_field.SpecialFieldManager;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyNotFoundException;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.enum_type.DuplicateEnumTypeException;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.cm.util.entity_iteration.EntityInstanceIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityProcessor;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityPropertyProcessor;
import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.persistence.mongo.base.MongoDBManager;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.iterators.IteratorIterable;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;

/**
 * One instance holds the field-name maps between the schema step and the instance step, so both
 * steps must run on the same object for the old tag, topic and attachment field names to be known.
 */
public class UpgradeCmFrom1To2 {
	private static final Logger logger = Logger.getLogger(UpgradeCmFrom1To2.class);
	private EntityTypeMgr entityTypeMgr = EntityTypeMgr.getInstance();
	private MongoDBManager mongoDBManager = MongoDBManager.getInstance();
	private UidGenerator uidGenerator =
	  ApplicationContextProvider.getInitializedApplicationContext().getBean(UidGenerator.class);
	/**
	 * Keyed by entity type key and holding the old name of the field whose type was "tag", filled
	 * only for types reformed in this run. The topic and attachment maps below work the same way.
	 */
	private Map<String, String> tagFieldNamePerEntityType = new HashMap<String, String>();
	private Map<String, String> topicFieldNamePerEntityType = new HashMap<String, String>();
	private Map<String, String> attachmentFieldNamePerEntityType = new HashMap<String, String>();
	
	/**
	 * The order is required. Types must be reformed before instances so the aspect maps and
	 * schemas are in place. Collection renames must happen before relations are updated under
	 * their new name.
	 */
	public void executeAll() {
		logger.info("Starting the upgrade ");
		convertEnums();
		upgradeEntityTypes();
		correctOtherCmCollectionNames();
		// Closes the calling thread's DAO sessions once the enum and schema steps are done, before
		// the long pass over all instances.
		EntityTypeDAO.closeCurrentThreadSessions();
		upgradeEntityInstances();
		upgradeRelations();
	}
	
	/**
	 * Drops legacy Mongo collections and the SQL enum tables. After this, convertEnums fails with
	 * the SQL grammar error it catches, and the history step finds no old diffs, so this must
	 * follow executeAll.
	 */
	public void deleteOldData() {
		mongoDBManager.deleteCollection("entityDiff");
		mongoDBManager.deleteCollection("topic_statistics_cache");
		mongoDBManager.deleteCollection("report_entities_log");
		mongoDBManager.deleteCollection("report_most_topic");
		mongoDBManager.deleteCollection("tag");
		mongoDBManager.deleteCollection("topic_tree_statistics");
		
		runSqlQuery("drop table commons_cm.enum_members");
		runSqlQuery("drop table commons_cm.enum_types");
	}
	
	/**
	 * Copies each SQL enum type, with its members in their stored order, into a new EnumType and
	 * adds it through the enum manager. A duplicate key is logged and skipped, so rerunning adds
	 * only the types that are missing.
	 */
	public void convertEnums() {
		try {
			Session session = EntityTypeDAO.getSession_static();
			EnumTypeMgr enumTypeMgr = EnumTypeMgr.getInstance();
			// Each row is {id, key, label}. The id is used only to fetch that type's members and
			// is not carried into the new EnumType.
			List<Object[]> enumTypeList = session.createSQLQuery("select id, key, label from commons_cm.enum_types;").list();
			for (Object[] row : enumTypeList) {
				// new EnumType
				EnumType newEnumType = enumTypeMgr.createNew();
				
				String enumTypeId = row[0].toString();
				newEnumType.setKey(row[1].toString());
				newEnumType.setLabel(row[2].toString());
				// member of EnumType
				List<EnumMember> members = new ArrayList<EnumMember>();
				// Sorting by ordervalue keeps the members in the same order they had in the old
				// tables.
				String enumMemberListQuery = "select key, label from commons_cm.enum_members where enumtypeid = '"
					  + enumTypeId + "' order by ordervalue;";
				List<Object[]> enumMemberList = session.createSQLQuery(enumMemberListQuery).list();
				for (Object[] enumMemberRow : enumMemberList) {
					// new EnumMember
					EnumMember newEnumMember = new EnumMember();
					newEnumMember.setKey((String) enumMemberRow[0]);
					newEnumMember.setLabel((String) enumMemberRow[1]);
					members.add(newEnumMember);
				}
				newEnumType.setMembers(members);
				// add EnumType
				try {
					// The members list is already set, so a type and its members are added
					// together or not at all.
					enumTypeMgr.add(newEnumType);
				} catch (DuplicateEnumTypeException e) {
					logger.info("A duplicate enum was found!(May be because of rerun upgrade) enumTypekey: "
						  + newEnumType.getKey());
				}
			}
		} catch (SQLGrammarException e) {
			logger.error("An error occured in converting Enums,"
				  + " It may because of calling deleteOldData in last migration call. ", e);
		}
	}
	
	/**
	 * Executes a DDL or update statement on the shared entity-type session. Any failure is thrown
	 * to the caller.
	 */
	private void runSqlQuery(String query) {
		SQLQuery sqlQuery = EntityTypeDAO.getSession_static().createSQLQuery(query);
		sqlQuery.executeUpdate();
	}
	
	/**
	 * Renames only collections that still exist under their old names, so a second call does
	 * nothing.
	 */
	public void correctOtherCmCollectionNames() {
		if (mongoDBManager.collectionExists("tag")) {
			DBCollection collection = mongoDBManager.getCollection("tag");
			collection.rename("CM_tag");
		}
		if (mongoDBManager.collectionExists("relation_col")) {
			DBCollection collection = mongoDBManager.getCollection("relation_col");
			collection.rename("CM_relation_col");
		}
	}
	
	/**
	 * Rewrites each entity type's raw JSON schema, rebuilds its processed schema, gives it a
	 * CM_ET_ collection and saves it. A failure on one type is logged and the loop goes on with
	 * the next.
	 */
	public void upgradeEntityTypes() {
		for (EntityType entityType : entityTypeMgr.list()) {
			String collectionName = entityType.getCollectionName();
			// Types already carrying the prefix are skipped whole. For them reformRawJsonSchema is
			// not run, so the per-type field maps stay empty and the instance step falls back to
			// default field names.
			if (collectionName != null && collectionName.startsWith("CM_ET_")) {
				logger.info("EntityType with key='" + entityType.getKey() + "' had been corrected before!");
				continue;
			}
			String rawJsonSchemaString = entityType.getRawJsonSchema();
			try {
				ObjectNode rawJsonSchemaNode = (ObjectNode) JacksonUtils.convertStringToJsonNode(rawJsonSchemaString);
				reformRawJsonSchema(entityType.getKey(), rawJsonSchemaNode);
				entityType.setRawJsonSchema(JacksonUtils.convertObjectNodeToString(rawJsonSchemaNode));
				entityType.fillProcessedEntitySchema();
				// Before the update, so that the new collection name is saved with the type.
				correctCollectionName(entityType);
				entityTypeMgr.update(entityType);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
	
	/**
	 * Makes the collection name carry the CM_ET_ prefix. The stored data moves only when the
	 * prefixed collection does not exist yet and the old one does. For example, "news" becomes
	 * "CM_ET_news", and an existing CM_ET_news is never overwritten.
	 */
	private void correctCollectionName(EntityType entityType) {
		// Skip if the collection name has already been corrected.
		String oldCollectionName = entityType.getCollectionName();
		if (StringUtils.isNotBlank(oldCollectionName) && oldCollectionName.startsWith("CM_ET_")) {
			return;
		}
		String newCollectionName = "CM_ET_" + oldCollectionName;
		if (!mongoDBManager.collectionExists(newCollectionName)) {
			if (mongoDBManager.collectionExists(oldCollectionName)) {
				DBCollection oldCollection = mongoDBManager.getCollection(oldCollectionName);
				oldCollection.rename(newCollectionName);
			}
		}
		// The new name is set even when there was nothing to rename, so the type always points at
		// the prefixed collection.
		entityType.setCollectionName(newCollectionName);
	}
	
	/**
	 * Rewrites the schema tree in place. It strips special fields and "isDeleted" extents, adds
	 * the aspects block, turns topic, tag and attachment fields into aspects, and renames keys. It
	 * also moves enumType and emptyValueLabel into nested params and drops format. A schema
	 * without "properties" is left unchanged, including getting no aspects.
	 */
	public void reformRawJsonSchema(String entityTypeKey, ObjectNode rawJsonSchemaNode) {
		ObjectNode properties = (ObjectNode) rawJsonSchemaNode.get("properties");
		if (JacksonUtils.isNull(properties)) {
			logger.warn("One entityType was found with null properties : " + entityTypeKey);
			return;
		}
		ObjectNode extents = (ObjectNode) rawJsonSchemaNode.get("extents");
		ArrayNode viewGroupsArray = (ArrayNode) rawJsonSchemaNode.get("viewGroups");
		
		// Remove special fields
		for (SpecialField specialField : (SpecialFieldManager.getInstance().getSpecialFieldList())) {
			properties.remove(specialField.getFieldName());
		}
		
		// Remove isDeleted from extents if any
		if (JacksonUtils.isNotNull(extents)) {
			// Each extent is an array of member names. Only entries whose text is exactly
			// "isDeleted" are dropped, and the rest keep their order.
			for (Iterator<String> extentNameIterator = new IteratorIterable<String>(extents.fieldNames()).iterator(); extentNameIterator
					.hasNext();) {
				String extentName = extentNameIterator.next();
				ArrayNode extentMembers = (ArrayNode) extents.get(extentName);
				for (Iterator<JsonNode> iterator = extentMembers.iterator(); iterator.hasNext();) {
					JsonNode member = iterator.next();
					if ("isDeleted".equals(member.asText())) {
						iterator.remove();
					}
				}
			}
		}
		
		// Build the standard aspects
		ObjectNode aspects = JacksonUtils.createEmptyObjectNode();
		aspects.set("concurrentEditProtected", JacksonUtils.createEmptyObjectNode());
		aspects.set("creditable", JacksonUtils.createEmptyObjectNode());
		aspects.set("historyKept", JacksonUtils.createEmptyObjectNode());
		aspects.set("relationable", JacksonUtils.createEmptyObjectNode());
		
		// Collects every field whose type is topic, tag or attachment, including extra duplicates.
		// They are removed only after all three checks, because those checks still read the
		// properties.
		List<String> toRemoveProperties = new ArrayList<String>();
		// Check the topic property.
		checkTopicAndCorrect(entityTypeKey, aspects, properties, viewGroupsArray, toRemoveProperties);
		// Check the tag property.
		checkTagAndCorrect(entityTypeKey, aspects, properties, viewGroupsArray, toRemoveProperties);
		// Check the attachment property.
		checkAttachmentAndCorrect(entityTypeKey, aspects, properties, viewGroupsArray, toRemoveProperties);
		// Set after the three checks because they may add topicable, taggable or attachment to the
		// aspects node.
		rawJsonSchemaNode.set("aspects", aspects);
		
		// Remove field type was found in checkTopicAndCorrect, checkTagAndCorrect, checkAttachmentAndCorrect
		for (String fieldName : toRemoveProperties) {
			properties.remove(fieldName);
		}
		
		// remove the fieldType was found from viewGroups
		if (JacksonUtils.isNotNull(viewGroupsArray)) {
			for (JsonNode viewGroupNode : viewGroupsArray) {
				ObjectNode viewGroup = (ObjectNode) viewGroupNode;
				ArrayNode members = (ArrayNode) viewGroup.get("members");
				for (Iterator<JsonNode> iterator = members.iterator(); iterator.hasNext();) {
					JsonNode member = iterator.next();
					if (toRemoveProperties.contains(member.asText())) {
						iterator.remove();
					}
				}
			}
		}
		
		// Rename the id of viewGroups to key
		if (JacksonUtils.isNotNull(viewGroupsArray)) {
			for (JsonNode viewGroupNode : viewGroupsArray) {
				ObjectNode viewGroup = (ObjectNode) viewGroupNode;
				JacksonUtils.renamePropertyNotNull(viewGroup, "id", "key");
			}
		}
		
		// Rename some keys.
		JacksonUtils.renamePropertyNotNull(rawJsonSchemaNode, "displayString", "displayStringFunction");
		JacksonUtils.renamePropertyNotNull(rawJsonSchemaNode, "serviceDisable", "serviceDisabled");
		
		// create the typeParams information.
		for (Iterator<JsonNode> propertyIterator = new IteratorIterable<JsonNode>(properties.elements()).iterator(); propertyIterator.hasNext();) {
			JsonNode propInfoNode = propertyIterator.next();
			ObjectNode propInfo = (ObjectNode) propInfoNode;
			if (JacksonUtils.isNull(propInfo.get("typeParams"))) {
				propInfo.remove("typeParams");
			}
			JsonNode enumType = propInfo.get("enumType");
			if (JacksonUtils.isNotNull(enumType)) {
				propInfo.remove("enumType");
				// with() returns the existing typeParams object or adds an empty one, so other
				// typeParams entries are kept.
				propInfo.with("typeParams").set("enumType", enumType);
			}
		}
		
		// create the widgetParams information.
		for (Iterator<JsonNode> emptyValueIterator = new IteratorIterable<JsonNode>(properties.elements()).iterator(); emptyValueIterator
				.hasNext();) {
			JsonNode propInfoNode = emptyValueIterator.next();
			ObjectNode propInfo = (ObjectNode) propInfoNode;
			JsonNode emptyValueLabel = propInfo.get("emptyValueLabel");
			if (JacksonUtils.isNotNull(emptyValueLabel)) {
				propInfo.remove("emptyValueLabel");
				propInfo.with("widgetParams").set("emptyValueLabel", emptyValueLabel);
			}
		}
		
		// remove format information.
		for (Iterator<JsonNode> formatIterator = new IteratorIterable<JsonNode>(properties.elements()).iterator(); formatIterator.hasNext();) {
			JsonNode propInfoNode = formatIterator.next();
			ObjectNode propInfo = (ObjectNode) propInfoNode;
			propInfo.remove("format");
		}
		
	}
	
	/**
	 * Replaces, in every view group's member list, the entry naming fieldName with newFieldName at
	 * the same position, so the layout order is kept. A missing viewGroups array is a no-op.
	 */
	private void replaceInViewGroups(ArrayNode viewGroupsArray, String fieldName, String newFieldName) {
		if (JacksonUtils.isNull(viewGroupsArray)) {
			return;
		}
		for (JsonNode viewGroupNode : viewGroupsArray) {
			ObjectNode viewGroup = (ObjectNode) viewGroupNode;
			ArrayNode members = (ArrayNode) viewGroup.get("members");
			for (int i = 0; i < members.size(); i++) {
				JsonNode member = members.get(i);
				if (fieldName.equals(member.asText())) {
					members.set(i, new TextNode(newFieldName));
				}
			}
		}
	}
	
	/**
	 * Despite its name, this removes nothing. It records every field of the given type in
	 * toRemoveProperties and returns the one to turn into an aspect, or null if none matches. The
	 * first match wins unless a later one is multiple and the current choice is not. For example,
	 * topics a (single), b (multiple) and c (multiple) give b.
	 */
	private String findFieldWithTypeAndRemoveIt(String entityTypeKey, ObjectNode properties, String type,
			List<String> toRemoveProperties) {
		Iterator<String> fieldNames = properties.fieldNames();
		String result = null;
		boolean resultMultiplicity = false;
		for (Iterator<String> iterator = new IteratorIterable<String>(fieldNames).iterator(); iterator.hasNext();) {
			String fieldName = iterator.next();
			ObjectNode propInfo = (ObjectNode) properties.get(fieldName);
			String fieldType = propInfo.get("type").asText();
			if (type.equals(fieldType)) {
				
				// Every match is recorded, not just the chosen one, so no field of this type stays
				// in the schema.
				toRemoveProperties.add(fieldName);
				if (result == null) {
					result = fieldName;
					JsonNode multJsonNode = propInfo.get("multiple");
					// A missing "multiple" counts as single.
					resultMultiplicity = multJsonNode == null ? false : multJsonNode.asBoolean();
				} else {
					logger.error("Illegal state, The entityType:" + entityTypeKey + " have multiple field with type: " + type);
					// Prefer a multiple field over a single one.
					JsonNode multJsonNode = propInfo.get("multiple");
					if (multJsonNode != null && multJsonNode.asBoolean()) {
						if (!resultMultiplicity) {
							result = fieldName;
							resultMultiplicity = true;
						}
					}
				}
				
			}
		}
		return result;
	}
	
	private void checkTopicAndCorrect(String entityTypeKey, ObjectNode aspects, ObjectNode properties,
			ArrayNode viewGroupsArray, List<String> toRemoveProperties) {
		String foundFieldName = findFieldWithTypeAndRemoveIt(entityTypeKey, properties, "topic", toRemoveProperties);
		if (foundFieldName != null) {
			aspects.set("topicable", JacksonUtils.createEmptyObjectNode());
			topicFieldNamePerEntityType.put(entityTypeKey, foundFieldName);
			replaceInViewGroups(viewGroupsArray, foundFieldName, "@topicable");
		}
	}
	
	private void checkTagAndCorrect(String entityTypeKey, ObjectNode aspects, ObjectNode properties,
			ArrayNode viewGroupsArray, List<String> toRemoveProperties) {
		String foundFieldName = findFieldWithTypeAndRemoveIt(entityTypeKey, properties, "tag", toRemoveProperties);
		if (foundFieldName != null) {
			aspects.set("taggable", JacksonUtils.createEmptyObjectNode());
			tagFieldNamePerEntityType.put(entityTypeKey, foundFieldName);
			replaceInViewGroups(viewGroupsArray, foundFieldName, "@taggable");
		}
	}
	
	/**
	 * Same as the topic check for fields of type "attachment". Here the aspect key and view-group
	 * marker are both named attachment.
	 */
	private void checkAttachmentAndCorrect(String entityTypeKey, ObjectNode aspects, ObjectNode properties,
			ArrayNode viewGroupsArray, List<String> toRemoveProperties) {
		String foundFieldName = findFieldWithTypeAndRemoveIt(entityTypeKey, properties, "attachment", toRemoveProperties);
		if (foundFieldName != null) {
			aspects.set("attachment", JacksonUtils.createEmptyObjectNode());
			attachmentFieldNamePerEntityType.put(entityTypeKey, foundFieldName);
			replaceInViewGroups(viewGroupsArray, foundFieldName, "@attachment");
		}
	}


  /**
   * Created when the upgrader is built. It is shared by the instance processor and the history
   * step to look up aspects by name.
   */
  private AspectManager aspectManager = AspectManager.getInstance();
	/**
	 * Runs one processor over all stored entity instances. For each one it builds an old-to-new
	 * field-name map from the type's aspects, drops obsolete fields, rebuilds history, renames
	 * data fields and normalizes relation_view and file values. An error inside one instance is
	 * logged and the processor returns null for it.
	 */
	public void upgradeEntityInstances() {
		try {
			EntityInstanceIterationUtils.iterateOverAllEntityInstances(new EntityProcessor() {
				@Override
				public EntityInstance process(EntityInstance entityInstance) throws Exception {
					try {
						ObjectNode entityInstanceData = entityInstance.getData();
						EntityType entityType = entityInstance.getEntityType();
						// map the previous key to the new key
						Map<String, String> fieldNameMapping = new HashMap<String, String>();
						fieldNameMapping.put("displayString", "_displayString");
						fieldNameMapping.put("__creator", "_creator");
						fieldNameMapping.put("__creationdDate", "_creationdDate");
						fieldNameMapping.put("isDeleted", "_isDeleted");
						
						// The new name comes from the aspect's own property name, so the instance
						// uses whatever key the attachment aspect stores its data under.
						if(entityType.hasAspect("attachment")) {
							String oldFieldName = attachmentFieldNamePerEntityType.get(entityType.getKey());
							// The map has no entry when this entity type was not reformed in this
							// run, for example on a rerun where it already has a CM_ET_ collection.
							// In that case the default old name "attachments" is used.
							if (oldFieldName == null) {
								oldFieldName = "attachments";
							}
							fieldNameMapping.put(oldFieldName,
									getAspectPropertyName("attachment"));
						}
						// The version and credibility counters move under their aspect property
						// names only when the type has that aspect. Otherwise they keep their old
						// names.
						if (entityType.hasAspect("concurrentEditProtected")) {
							fieldNameMapping.put("__version",
									getAspectPropertyName("concurrentEditProtected"));
						}
						if (entityType.hasAspect("creditable")) {
							fieldNameMapping.put("__fieldCredibility",
									getAspectPropertyName("creditable"));
						}
						
						if (entityType.hasAspect("taggable")) {
							String oldFieldName = tagFieldNamePerEntityType.get(entityType.getKey());
							// Default old names ("tag" here, "topics" below) are used when the map
							// has no entry, in the same way as the attachment case above.
							if (oldFieldName == null) {
								oldFieldName = "tag";
							}
							String tagAspectPropertyName = getAspectPropertyName("taggable");
							fieldNameMapping.put(oldFieldName, tagAspectPropertyName);
						}
						
						if (entityType.hasAspect("topicable")) {
							String oldFieldName = topicFieldNamePerEntityType.get(entityType.getKey());
							if (oldFieldName == null) {
								oldFieldName = "topics";
							}
							fieldNameMapping.put(oldFieldName, getAspectPropertyName("topicable"));
						}
						
						// remove fields.
						entityInstanceData.remove("__$relations");
						entityInstanceData.remove("isDirty");
						// Mark the entity as dirty for the search index.
						if(entityType.hasAspect("ir_searchable")){
						  entityInstanceData.put("@ir_searchable", SearchState.DIRTY.getValue());
						}
						


						// create data of the historyKept aspect.
						if (entityType.hasAspect("historyKept")) {
						  correctHistoryKeptData(entityInstance, fieldNameMapping);
						}
						
						// A rename only happens when the old key is present, so mapping entries
						// for fields an instance lacks have no effect.
						for (Map.Entry<String, String> entry : fieldNameMapping.entrySet()) {
							JacksonUtils.renamePropertyNotNull(entityInstanceData, entry.getKey(), entry.getValue());
						}
						
						EntityPropertyIterationUtils.iterateOverProperties(new EntityPropertyProcessor() {
							@Override
							public JsonNode processMultipleField(PropertyInstance propertyInstance) {
								String fieldType = propertyInstance.getPropertyInfo().getType();
								if("relation_view".equals(fieldType)) {
									return JacksonUtils.createEmptyArrayNode();
								}
								return super.processMultipleField(propertyInstance);
							}

							@Override
							public JsonNode processSingleField(SinglePropertyInstance singlePropertyInstance,
									EntityInstance entityInstance) {
								// A file value that is already text is kept. An object is replaced
								// by its "hash" member, for example {"hash":"h1",...} becomes
								// "h1". Any other shape is logged and kept as it is.
								JsonNode data = singlePropertyInstance.getData();
								String fieldType = singlePropertyInstance.getPropertyInfo().getType();
								if(JacksonUtils.isNull(data)) {
									return null;
								}
								if("file".equals(fieldType)) {
									if(data.isTextual()) {
										return data;
									}
									if(data.isObject()) {
										return data.get("hash");
									}
									logger.warn("bad Data was found in file field: " + singlePropertyInstance + " \n EntityInstance: "
										  + entityInstance + "\n======");
								}
								return data;
							}
						},
						  entityInstance,
						  true);
						// A new instance is built from the same type and the modified data node
						// for the iteration utility to store.
						return new EntityInstance(entityType, entityInstanceData);
					} catch (Exception e) {
						logger.error("", e);
					}
					return null;
				}
				
				// Looks up a registered aspect by name and returns the data key it uses inside an
				// instance.
				private String getAspectPropertyName(String aspectName) {
					return aspectManager.getAspect(aspectName).getPropertyName();
				}
				
			},
			  true);
			} catch (Exception e) {
				logger.error("", e);
			}
	}
	
	/**
	 * Reads this instance's old diffs from entityDiff, oldest first by date, converts each one and
	 * stores the list as the instance's historyKept data. Diffs with no field changes are left
	 * out. With no matching documents, an empty history is stored.
	 */
	private void correctHistoryKeptData(EntityInstance entityInstance, Map<String, String> fieldNameMapping) {
		List<EntityInstanceDiff> history = new ArrayList<EntityInstanceDiff>();
		
		DBCollection collection = mongoDBManager.getCollection("entityDiff");
		BasicDBObject query = new BasicDBObject().append("_uid", entityInstance.getUid());
		DBCursor cursor = collection.find(query).sort(new BasicDBObject("date", 1));
		while (cursor.hasNext()) {
			DBObject res = cursor.next();
			ObjectNode node = mongoDBManager.convertToObjectNode(res);
			EntityInstanceDiff diff = convertDiff(node, fieldNameMapping, entityInstance);
			if (diff != null) {
				history.add(diff);
			}
		}
		Aspect_HistoryKept aspect_HistoryKept = (Aspect_HistoryKept) aspectManager.getAspect("historyKept");
		aspect_HistoryKept.setHistoryFor(entityInstance, history);
	}

	/**
	 * Maps one old diff document to the new model. A missing diffUid gets a freshly generated uid,
	 * a missing username becomes "", and a missing date becomes 0. Null is returned when added,
	 * deleted and changed fields are all null or empty, so no-op diffs are dropped.
	 */
	private EntityInstanceDiff convertDiff(ObjectNode node, Map<String, String> fieldNameMapping, EntityInstance entityInstance) {
		EntityInstanceDiff diff = new EntityInstanceDiff();

		JsonNode diffUidNode = node.get("diffUid");
		String diffUid;
		if (JacksonUtils.isNotNull(diffUidNode)) {
			diffUid = diffUidNode.asText();
		} else {
			diffUid = uidGenerator.generateUid();
		}
		diff.setUid(diffUid);

		JsonNode usernameNode = node.get("username");
		String creator = "";
		if (JacksonUtils.isNotNull(usernameNode)) {
			creator = usernameNode.asText();
		}
		diff.setCreator(creator);

		JsonNode dateNode = node.get("date");
		long dateLong = 0;
		if (JacksonUtils.isNotNull(dateNode)) {
			dateLong = dateNode.asLong();
		}
		diff.setDate(dateLong);

		ObjectNode oldAddedFields = (ObjectNode) node.get("addedFields");
		ObjectNode oldDeletedFields = (ObjectNode) node.get("deletedFields");
		ObjectNode oldChangedFields = (ObjectNode) node.get("changedFields");


		// skip diffs without any field change
		if(JacksonUtils.isNullOrEmpty(oldAddedFields) &&
				JacksonUtils.isNullOrEmpty(oldDeletedFields) &&
				JacksonUtils.isNullOrEmpty(oldChangedFields)) {
			return null;
		}
		
		// Each group is null-safe: an absent group becomes an empty object, so every kept diff has
		// all three.
		diff.setAddedFields(correctAddedFieldsFormat(oldAddedFields, fieldNameMapping, entityInstance));
		diff.setChangedFields(correctChangedFieldsFormat(oldChangedFields, fieldNameMapping, entityInstance));
		diff.setDeletedFields(correctDeletedFieldsFormat(oldDeletedFields, fieldNameMapping));

		JsonNode metadataNode = node.get("metadata");
		if (JacksonUtils.isNotNull(metadataNode)) {
			diff.setMetadata((ObjectNode) metadataNode);
		}
		return diff;
	}

	/**
	 * Renames keys through the field-name map, then replaces each file field's added value with
	 * its "hash" member. Fields with no property info are skipped at trace level.
	 */
	private ObjectNode correctAddedFieldsFormat(ObjectNode oldAddedFields, Map<String, String> fieldNameMapping,
			EntityInstance entityInstance) {
		if (oldAddedFields == null) {
			return JacksonUtils.createEmptyObjectNode();
		}
		for (Map.Entry<String, String> entry : fieldNameMapping.entrySet()) {
			JacksonUtils.renamePropertyNotNull(oldAddedFields, entry.getKey(), entry.getValue());
		}
		// The file check uses the instance's data field names, so only fields present in the
		// current data are converted.
		for (String fieldName : entityInstance.getDataFieldNames()) {
			try {
				if ("file".equals(entityInstance.getPropertyInfo(fieldName).getType())) {
					JsonNode jsonNode = oldAddedFields.get(fieldName);
					if (JacksonUtils.isNotNull(jsonNode)) {
						oldAddedFields.set(fieldName, jsonNode.get("hash"));
					}
				}
			} catch (PropertyNotFoundException e) {
				logger.trace(e);
			}
		}
		return oldAddedFields;
	}
	
	/**
	 * Like the added-fields conversion, except each changed file field holds an object with
	 * oldValue and newValue. Each of these is replaced by its own "hash" member. Both entries must
	 * be present for the conversion to work.
	 */
	private ObjectNode correctChangedFieldsFormat(ObjectNode oldChangedFields, Map<String, String> fieldNameMapping,
			EntityInstance entityInstance) {
		if (oldChangedFields == null) {
			return JacksonUtils.createEmptyObjectNode();
		}
		for (Map.Entry<String, String> entry : fieldNameMapping.entrySet()) {
			JacksonUtils.renamePropertyNotNull(oldChangedFields, entry.getKey(), entry.getValue());
		}
		for (String fieldName : entityInstance.getDataFieldNames()) {
			try {
				if ("file".equals(entityInstance.getPropertyInfo(fieldName).getType())) {
					ObjectNode jsonNode = (ObjectNode) oldChangedFields.get(fieldName);
					if(JacksonUtils.isNotNull(jsonNode)) {
						jsonNode.set("oldValue",
							  jsonNode.get("oldValue").get("hash"));
						jsonNode.set("newValue",
							  jsonNode.get("newValue").get("hash"));
					}
				}
			} catch (PropertyNotFoundException e) {
				logger.trace(e);
			}
		}
		return oldChangedFields;
	}

	/**
	 * Deleted entries carry only names to remap; no value format is changed.
	 */
	private ObjectNode correctDeletedFieldsFormat(ObjectNode oldDeletedFields, Map<String, String> fieldNameMapping) {
		if (oldDeletedFields == null) {
			return JacksonUtils.createEmptyObjectNode();
		}
		for (Map.Entry<String, String> entry : fieldNameMapping.entrySet()) {
			JacksonUtils.renamePropertyNotNull(oldDeletedFields, entry.getKey(), entry.getValue());
		}
		return oldDeletedFields;
	}

	/**
	 * The empty search query matches every document, so updateMulti renames "deleted" to
	 * "isDeleted" in all relation records. This does nothing if the collection has not been
	 * renamed to CM_relation_col yet.
	 */
	public void upgradeRelations() {
		if(mongoDBManager.collectionExists("CM_relation_col")) {
			DBCollection collection = mongoDBManager.getCollection("CM_relation_col");
			BasicDBObject searchQuery = new BasicDBObject();
			BasicDBObject updateQuery = new BasicDBObject();
			updateQuery.append("$rename", new BasicDBObject().append("deleted", "isDeleted"));
			collection.updateMulti(searchQuery, updateQuery);
		}
	}

}
