/*
 * Imports entity types and enum types from a JSON info file reached by URL into the
 * content-management store. importFromUrl reads the root node and hands each element of its
 * entity-types array to importAnEntityType. It then hands each enum to createEnum, so enums are
 * created after all entity types. importAnEntityType fills a new or stored EntityType, resolves
 * the schema and snapshot file names relative to the info URL, and then adds or updates the type
 * through EntityTypeMgr. A named icon file is read from a files directory beside the info file and
 * stored through CmContextInterface, and its generated hash becomes the type's icon.
 */
package ir.galnemex.commons.cm.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jackson.JsonNodeReader;

import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.InvalidEntitySchemaException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeSnapshotMgr;
import ir.galnemex.commons.cm.model.enum_type.DuplicateEnumTypeException;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;
import ir.galnemex.commons.util.random.HashCodeGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.collections4.iterators.IteratorIterable;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntityTypeImporter extends EntityTypeTransferConstants {

	private static final Logger logger = Logger.getLogger(EntityTypeImporter.class);

	/**
	 * Imports without the snapshot-count check, so every entity type that already exists is
	 * updated.
	 */
	public static void importFromUrl(URL url)
	        throws FileNotFoundException, IOException, DuplicateEnumTypeException, InvalidEntitySchemaException {
		importFromUrl(url, false);
	}

	/**
	 * When versionCheck is true, an existing entity type is written only if the file has more
	 * snapshots than it already has; new entity types are added either way.
	 */
	public static void importFromUrl(URL url, boolean versionCheck)
	        throws FileNotFoundException, IOException, DuplicateEnumTypeException, InvalidEntitySchemaException {
		BaseAbstractEntityDAO.touchSession();
		JsonNode entityTypeInfoJson;
		// The stream is closed once the whole tree is parsed, and the rest works only on the
		// in-memory JsonNode.
		try (InputStream urlStream = url.openStream()) {
			entityTypeInfoJson = new JsonNodeReader().fromInputStream(urlStream);
		}
		JsonNode entityTypes = entityTypeInfoJson.get(ENTITY_TYPE_INFO_PROPERTY__ENTITY_TYPES);
		// The entity-types and enums arrays are each optional, and a root without one skips that
		// loop.
		if (JacksonUtils.isNotNull(entityTypes)) {
			// Elements are imported in file order, and a parent must come before its children
			// because the parent lookup reads the database.
			for (JsonNode entityTypeJson : new IteratorIterable<>(entityTypes.elements())) {
				importAnEntityType(url, entityTypeJson, versionCheck);
			}
		}
		JsonNode enums = entityTypeInfoJson.get(ENTITY_TYPE_INFO_PROPERTY__ENUMS);
		if (JacksonUtils.isNotNull(enums)) {
			for (JsonNode enumeration : new IteratorIterable<>(enums.elements())) {
				createEnum(enumeration);
			}
		}
	}

	private static void importAnEntityType(URL url, JsonNode entityTypeJson, boolean versionCheck)
	        throws IOException, InvalidEntitySchemaException {
		String entityTypeKey = getEntityTypeKeyFromEntityTypeInfoJson(entityTypeJson);
		logger.info("================================   " + entityTypeKey + "   ======================================");
		logger.info("Start importing " + entityTypeKey);

		// getByKey gives null for an unknown key, which selects the add path below; otherwise the
		// stored instance is changed in place.
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(entityTypeKey);
		boolean alreadyExists = (entityType != null);

		if (!alreadyExists) {
			entityType = new EntityType();
		}

		entityType.setKey(entityTypeKey);
		loadEntityTypeInfoFromEntityTypeInfoJson(entityType, entityTypeJson, url);

		String rawJsonSchema = getJsonSchemaFromEntityTypeInfoJson(entityTypeJson, url);
		entityType.setRawJsonSchema(rawJsonSchema);
		// The processed schema is derived from the raw schema set just above, so these two calls
		// must stay in this order.
		entityType.fillProcessedEntitySchema();

		ArrayList<JsonNode> snapshots = getSnapshotsFromEntityTypeInfoJson(entityTypeJson, url);
		if (alreadyExists) {
			// A type's version is its count of created snapshots: with 3 stored and 3 in the file
			// the update is skipped, and with 4 in the file it is written.
			int currentSystemVersion = entityType.getCreatedSnapshots().size();
			int newVersion = snapshots.size();
			if (versionCheck) {
				if (newVersion <= currentSystemVersion) {
					logger.error("New entityType " + entityTypeKey + " have " + newVersion
					        + " snapshots but system entityType have " + currentSystemVersion + " snapshots, SKIP UPDATING...");
				} else {
					EntityTypeMgr.getInstance().update(entityType);
					logger.info("Entity with entity key: " + entityTypeKey + " has newVersion, updated database.");
				}
			} else {
				EntityTypeMgr.getInstance().update(entityType);
				logger.info("Entity with entity key: " + entityTypeKey + " updated in database.");
			}
		} else {
			// Attaches every snapshot except the last: 4 snapshots in the file give indices 0 to
			// 2, and an empty list gives a bound of -1, so none are added.
			for (int i = 0; i < snapshots.size() - 1; i++) {
				JsonNode snapshot = snapshots.get(i);
				addSnapshotToEntityType(entityType, snapshot);
			}
			EntityTypeMgr.getInstance().add(entityType);
			logger.info("Entity with entity key: " + entityTypeKey + " added to database.");
		}
	}

	/**
	 * Builds one EntityTypeSnapshot from a snapshot element and links it both ways, to the entity
	 * type and into its snapshots.
	 */
	private static void addSnapshotToEntityType(EntityType entityType, JsonNode snapshot) {
		EntityTypeSnapshot snapShot = EntityTypeSnapshotMgr.getInstance().createNew();
		// All four properties are required because get returns null for a missing one;
		// creationDate is read as milliseconds since the epoch.
		snapShot.setRawJsonSchema(snapshot.get("rawJsonSchema").asText());
		snapShot.setCreatorUsername(snapshot.get("creatorUsername").asText());
		snapShot.setCreationDate(new Date(snapshot.get("creationDate").asLong()));
		snapShot.setProcessedJsonSchema(snapshot.get("processedJsonSchema").asText());
		snapShot.setEntityType(entityType);
		entityType.addToSnapshots(snapShot);
	}

	/**
	 * @param entityType
	 * @param entityTypeJson
	 * @param url
	 * @return loaded entityType
	 * @throws IOException
	 */
	private static EntityType loadEntityTypeInfoFromEntityTypeInfoJson(EntityType entityType, JsonNode entityTypeJson, URL url)
	        throws IOException {
		// Collection name, key, hotkey and name are required, since a missing property makes get
		// return null and the call fails.
		entityType.setCollectionName(entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__COLLECTION_NAME).asText());
		entityType.setKey(entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__ENTITY_KEY).asText());
		entityType.setHotkey(entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__HOT_KEY).asText());
		// Weak defaults to false and is overridden only when the property is present.
		entityType.setWeak(false);
		if (entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__WEAK) != null) {
			entityType.setWeak(entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__WEAK).asBoolean());
		}

		entityType.setName(entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__NAME).asText());
		if (entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__PARENT_ENTITY_TYPE) != null) {
			String parentKey = entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__PARENT_ENTITY_TYPE).asText();
			try {
				// The parent must already be stored; if it is not, the error is logged and no
				// parent is set here.
				EntityType parentEntityType = EntityTypeMgr.getInstance().getExistingByKey(parentKey);
				entityType.setParentEntityType(parentEntityType);
			} catch (EntityTypeNotFoundException e) {
				logger.error("Can not load parent of " + entityType.getKey() + " which is " + parentKey + ", skipp setting parent...",
				        e);
			}
		}

		JsonNode icon = entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__ICON_NAME);
		String iconHash = null;
		if (icon != null) {
			// The icon is looked up on the file system beside the info file: for the info path
			// /data/export/info.json and the icon a.png, the file is /data/export/files/a.png.
			File info = new File(url.getPath());
			File files = new File(info.getParent(), FILES_DIRECTORY_NAME);

			String iconName = icon.asText();
			File iconFile = new File(files, iconName);
			File file = new File(iconFile.getPath());

			CmFileInterface cmFile = ApplicationContextProvider.getInitializedApplicationContext()
			        .getBean(CmContextInterface.class).createNewFileInstance();
			try (InputStream contentStream = new FileInputStream(file)) {
				cmFile.setContent(IOUtils.toByteArray(contentStream));
			}

			String contentType;
			// Content sniffing reads ahead and then resets, so a mark-supporting
			// BufferedInputStream is used; the file-name guess is the fallback, then the literal
			// unknown.
			try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
				contentType = URLConnection.guessContentTypeFromStream(in);
			}
			if (StringUtils.isBlank(contentType)) {
				contentType = URLConnection.guessContentTypeFromName(file.getName());
			}
			if (StringUtils.isBlank(contentType)) {
				contentType = "unknown";
			}
			cmFile.setContentType(contentType);
			cmFile.setName(file.getName());
			// The generated hash keys the stored file and is what the entity type keeps as its
			// icon.
			iconHash = HashCodeGenerator.getInstance().next();
			cmFile.setHashCodeString(iconHash);
			ApplicationContextProvider.getInitializedApplicationContext().getBean(CmContextInterface.class).addFile(cmFile);
		}
		// Without an icon property, an updated type keeps the icon it already had.
		if (iconHash != null) {
			entityType.setIcon(iconHash);
		}

		return entityType;
	}

	private static String getJsonSchemaFromEntityTypeInfoJson(JsonNode entityTypeJson, URL url) throws IOException {
		String schemaFileName = entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__JSON_SCHEMA_FILE_NAME).asText();
		// The schema file name is resolved relative to the info URL, so the base
		// .../export/info.json and the name s.json give .../export/s.json.
		URL resource = new URL(url, schemaFileName);
		return IOUtils.toString(resource, FILE_ENCODING);
	}

	private static ArrayList<JsonNode> getSnapshotsFromEntityTypeInfoJson(JsonNode entityTypeJson, URL url) throws IOException {
		ArrayList<JsonNode> out = new ArrayList<JsonNode>();
		// Without a snapshot file the list is empty, so a new type gets no snapshots and an
		// existing one compares as version 0.
		if (!entityTypeJson.has(ENTITY_TYPE_JSON_PROPERTY__SNAPSHOT_FILE_NAME)) {
			return out;
		}

		String snapshotFileName = entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__SNAPSHOT_FILE_NAME).asText();
		URL resource = new URL(url, snapshotFileName);
		String stringInput = IOUtils.toString(resource, FILE_ENCODING);

		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = mapper.readTree(stringInput);

		// elements() yields the items of a top-level array, or the field values of a top-level
		// object.
		Iterator<JsonNode> elements = actualObj.elements();
		while (elements.hasNext()) {
			JsonNode el = elements.next();
			out.add(el);
		}
		return out;
	}

	private static String getEntityTypeKeyFromEntityTypeInfoJson(JsonNode entityTypeJson) {
		return entityTypeJson.get(ENTITY_TYPE_JSON_PROPERTY__ENTITY_KEY).asText();
	}

	private static void createEnum(JsonNode enumeration) throws DuplicateEnumTypeException {
		String key = enumeration.get(ENUM_JSON_PROPERTY__KEY).asText();
		String label = enumeration.get(ENUM_JSON_PROPERTY__LABEL).asText();

		// An enum whose key already exists is skipped entirely, so its label and members are not
		// refreshed.
		EnumType enumType = EnumTypeMgr.getInstance().getByKey(key);
		if (enumType != null) {
			return;
		}
		enumType = EnumTypeMgr.getInstance().createNew();
		enumType.setLabel(label);
		enumType.setKey(key);
		// The types array is required, and each of its elements becomes an EnumMember with its own
		// label and key, added in file order.
		Iterator<JsonNode> types = enumeration.get(ENUM_JSON_PROPERTY__TYPES).elements();
		while (types.hasNext()) {
			JsonNode type = types.next();
			EnumMember member = new EnumMember();
			member.setLabel(type.get(ENUM_JSON_PROPERTY__LABEL).asText());
			member.setKey(type.get(ENUM_JSON_PROPERTY__KEY).asText());
			enumType.addToMembers(member);
		}
		EnumTypeMgr.getInstance().add(enumType);
		System.out.println("EnumType '" + enumType.getKey() + "' imported successfully.");
	}
}
