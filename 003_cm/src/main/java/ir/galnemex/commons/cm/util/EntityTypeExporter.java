/*
 * Writes every entity type and enum type to a directory as files meant for import. For each entity
 * type it writes a schema file named by its key plus Schema.json. When the icon is found, the icon
 * is written under a files subfolder, and when asked, a snapshots file is written too. A JSON
 * outline of each type names those files, and the outlines plus all enum types go into the index
 * file entityTypeInfo.json. The index is created empty first and filled only after all per-type
 * files are written, so an export that fails midway leaves an empty index.
 */
package ir.galnemex.commons.cm.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeSnapshot;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.model.enum_type.EnumMember;
import ir.galnemex.commons.cm.model.enum_type.EnumType;
import ir.galnemex.commons.cm.model.enum_type.logic.EnumTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EntityTypeExporter extends EntityTypeTransferConstants {
	private final static Logger logger = Logger.getLogger(EntityTypeExporter.class);

	public static final String NAME_OF_EXPORTED_ENTITYTYPEINFO_FILE = "entityTypeInfo.json";
	private static final String EXPORTED_RAWJSONSCHEMA_POSTFIX = "Schema.json";
	private static final String EXPORTED_SNAPSHOTS_POSTFIX = "Snapshots.json";

	/**
	 * 
	 * @param exportDirPath
	 *            address of root directory of all exported files
	 * @throws IOException
	 */
	public static void exportToDirectory(String exportDirPath, boolean snapshotExport) throws IOException {
		BaseAbstractEntityDAO.touchSession();
		File exportedEntityTypeInfoFile = prepartionExportedEntityTypeInfoFile(exportDirPath, NAME_OF_EXPORTED_ENTITYTYPEINFO_FILE);
		ObjectNode entityTypeInfoObjNode = new ObjectNode(JsonNodeFactory.instance);
		ArrayNode listOfEntityTypesOutLine = new ArrayNode(JsonNodeFactory.instance);
		// Outline order follows EntityTypeMgr.list; each exportEntityTypeInfoToJson call also
		// writes that type's files into exportDirPath.
		List<EntityType> listOfEntityTypes = EntityTypeMgr.getInstance().list();
		for (EntityType entityType : listOfEntityTypes) {
			ObjectNode outLineOfEntityType = exportEntityTypeInfoToJson(entityType, new File(exportDirPath), snapshotExport);
			listOfEntityTypesOutLine.add(outLineOfEntityType);
		}
		entityTypeInfoObjNode.set("entityTypes", listOfEntityTypesOutLine);
		ArrayNode enumTypes = getEnumTypes();
		entityTypeInfoObjNode.set("enums", enumTypes);
		// Written last, after every per-type file exists.
		writeStringToFile(exportedEntityTypeInfoFile, entityTypeInfoObjNode.toString());
		logger.info("export finished, use URL: " + exportedEntityTypeInfoFile.getPath() + " for import");
	}

	/**
	 * Collects every enum type with its members, in the order EnumTypeMgr.list returns them, which
	 * the DAO sorts ascending by key.
	 */
	private static ArrayNode getEnumTypes() {
		ArrayNode listOfEnumTypesObjNode = new ArrayNode(JsonNodeFactory.instance);
		List<EnumType> listOfEnumTypes = EnumTypeMgr.getInstance().list();
		for (EnumType enumType : listOfEnumTypes) {
			listOfEnumTypesObjNode.add(getEnumType(enumType));
		}
		return listOfEnumTypesObjNode;
	}

	private static ObjectNode getEnumType(EnumType enumType) {
		ObjectNode enumTypeObjNode = new ObjectNode(JsonNodeFactory.instance);
		enumTypeObjNode.put("key", enumType.getKey());
		enumTypeObjNode.put("label", enumType.getLabel());
		ArrayNode types = new ArrayNode(JsonNodeFactory.instance);
		List<EnumMember> listOfEnumMember = enumType.getMembers();
		for (EnumMember enumMember : listOfEnumMember) {
			types.add(getEnumMember(enumMember));
		}
		// Members go into the index under the name types, not members.
		enumTypeObjNode.set("types", types);
		return enumTypeObjNode;
	}

	private static ObjectNode getEnumMember(EnumMember enumMember) {
		ObjectNode enumMemberObjNode = new ObjectNode(JsonNodeFactory.instance);
		enumMemberObjNode.put("key", enumMember.getKey());
		enumMemberObjNode.put("label", enumMember.getLabel());
		return enumMemberObjNode;
	}

	private static File prepartionExportedEntityTypeInfoFile(String baseDir, String entityTypeInfoFileName) throws IOException {
		// Appends a separator when it is missing, so the concatenation forms a path inside the
		// directory: /tmp/export becomes /tmp/export/entityTypeInfo.json.
		if (!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		File exportedEntityTypeInfo = new File(baseDir + entityTypeInfoFileName);
		if (exportedEntityTypeInfo.exists()) {
			logger.error("File " + exportedEntityTypeInfo + " exists, it will delete...");
			// An existing index is deleted and recreated empty, so content from an earlier export
			// does not carry over.
			exportedEntityTypeInfo.delete();
		}
		exportedEntityTypeInfo.createNewFile();
		return exportedEntityTypeInfo;
	}

	/**
	 * Example: key person gives personSchema.json; snapshot files follow the same pattern with
	 * Snapshots.json.
	 */
	private static String getSchemaFileName(EntityType entityType) {
		return entityType.getKey() + EXPORTED_RAWJSONSCHEMA_POSTFIX;
	}

	private static String getSnapshotFileName(EntityType entityType) {
		return entityType.getKey() + EXPORTED_SNAPSHOTS_POSTFIX;
	}

	private static ObjectNode exportEntityTypeInfoToJson(EntityType entityType, File exportedEntityTypesFolder, boolean snapShotExport) throws IOException {
		ObjectNode outLineOfEntityType = new ObjectNode(JsonNodeFactory.instance);
		outLineOfEntityType.put("collectionName", entityType.getCollectionName());
		outLineOfEntityType.put("entityKey", entityType.getKey());
		outLineOfEntityType.put("hotkey", entityType.getHotkey());
		outLineOfEntityType.put("name", entityType.getName());
		outLineOfEntityType.put("weak", entityType.isWeak());
		// The parent is recorded by key only; types without a parent get no parentEntityType
		// field.
		if (entityType.getParentEntityType() != null) {
			outLineOfEntityType.put("parentEntityType", entityType.getParentEntityType().getKey());
		}

		String rawJsonSchema = entityType.getRawJsonSchema();
		File exportedEntityTypeSchemaFile = prepartionExportedEntityTypeSchemaFile(exportedEntityTypesFolder, entityType);
		// A schema file is written for every type, and its bare name, not a path, goes into the
		// outline.
		writeStringToFile(exportedEntityTypeSchemaFile, rawJsonSchema);
		outLineOfEntityType.put("jsonSchemaFileName", exportedEntityTypeSchemaFile.getName());

		String icon = entityType.getIcon();
		// The icon string is both the hash used to look up the stored file and the name that file
		// gets under files/.
		if (!StringUtils.isBlank(icon)) {
			CmContextInterface cmContext = ApplicationContextProvider.getInitializedApplicationContext().getBean(CmContextInterface.class);
			CmFileInterface cmFile = cmContext.getFileByHashCodeString(icon);
			// A missing icon file is logged and skipped: the export goes on and the outline gets
			// no iconName.
			if (cmFile == null) {
				logger.error("Icon file of entityType " + entityType + ", name " + icon + " not exist, skip exporting...");
			} else {
				File files = new File(exportedEntityTypesFolder, "files");
				// The files folder is created by the first icon that needs it.
				if (!files.exists()) {
					files.mkdirs();
				}
				File iconFile = new File(files, icon);
				FileUtils.writeByteArrayToFile(iconFile, cmFile.getContent());
				outLineOfEntityType.put("iconName", icon);
			}
		}

		// The snapshot file is created before the snapshots are read, so a type with none still
		// gets an empty file and a snapshotFileName in its outline.
		if (snapShotExport) {
			File exportedEntityTypeSnapshotFile = prepartionExportedEntityTypeSnapshotsFile(exportedEntityTypesFolder, entityType);
			writeSnapshotsToFile(entityType, exportedEntityTypeSnapshotFile);
			outLineOfEntityType.put("snapshotFileName", exportedEntityTypeSnapshotFile.getName());
		}
		return outLineOfEntityType;
	}

	private static void writeSnapshotsToFile(EntityType entityType, File exportedEntityTypeSnapshotFile) throws IOException {
		ArrayNode finalArrayNode = JsonNodeFactory.instance.arrayNode();
		for (EntityTypeSnapshot snapshot : entityType.getCreatedSnapshots()) {
			finalArrayNode.add(getSnapshotJsonNode(snapshot));
		}
		// Only a non-empty array is written; otherwise the file created earlier stays empty.
		if (finalArrayNode.size() > 0) {
			String rawJsonSchema = finalArrayNode.toString();
			writeStringToFile(exportedEntityTypeSnapshotFile, rawJsonSchema);
		} else {
			logger.info("EntityType " + entityType + " don't have any snapshot...");
		}
	}

	private static JsonNode getSnapshotJsonNode(EntityTypeSnapshot snapshot) {
		ObjectNode exportedNode = JsonNodeFactory.instance.objectNode();
		exportedNode.put("rawJsonSchema", snapshot.getRawJsonSchema());
		exportedNode.put("creatorUsername", snapshot.getCreatorUsername());
		// The creation date is exported as the long returned by getTime(), not as formatted text.
		exportedNode.put("creationDate", snapshot.getCreationDate().getTime());
		exportedNode.put("processedJsonSchema", snapshot.getProcessedJsonSchema());
		return exportedNode;
	}

	private static File prepartionExportedEntityTypeSchemaFile(File exportedEntityTypesFolder, EntityType entityType) throws IOException {
		String schemaFileName = getSchemaFileName(entityType);
		// A file of the same name from a previous export is replaced, as with the index file.
		File exportedEntityTypeFile = new File(exportedEntityTypesFolder, schemaFileName);
		if (exportedEntityTypeFile.exists()) {
			logger.error("Schema file of entityType " + entityType.getKey() + ": " + exportedEntityTypeFile + " exists, it will delete...");
			exportedEntityTypeFile.delete();
		}
		exportedEntityTypeFile.createNewFile();
		return exportedEntityTypeFile;
	}

	private static File prepartionExportedEntityTypeSnapshotsFile(File exportedEntityTypesFolder, EntityType entityType) throws IOException {
		String snapshotFileName = getSnapshotFileName(entityType);
		File exportedEntityTypeFile = new File(exportedEntityTypesFolder, snapshotFileName);
		if (exportedEntityTypeFile.exists()) {
			logger.error("Snapshot file of entityType " + entityType.getKey() + ": " + exportedEntityTypeFile + " exists, it will delete...");
			exportedEntityTypeFile.delete();
		}
		exportedEntityTypeFile.createNewFile();
		return exportedEntityTypeFile;
	}

	private static void writeStringToFile(File file, String value) throws IOException {
		// Writes UTF-8 text, overwriting rather than appending because of the false argument.
		FileUtils.writeStringToFile(file, value, "UTF-8", false);
	}
}
