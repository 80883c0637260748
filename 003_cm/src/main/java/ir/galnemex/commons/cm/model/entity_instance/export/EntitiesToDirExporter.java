/*
 * Writes every instance of an entity type into a directory tree. exportAllEntities walks the
 * type's instances and gives each one a fresh directory named by its uid.
 * exportEntityToHierarchyFormat then writes the enriched entity JSON to info.json in that
 * directory and recurses into fields whose type is a weak entity type, nesting their exports in a
 * subdirectory named after the field. Registered EntityExportListener beans receive each entity's
 * raw data before its fields are examined. Any directory or info.json already at a target path is
 * deleted and recreated.
 */
package ir.galnemex.commons.cm.model.entity_instance.export;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.cm.util.entity_iteration.EntityInstanceIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityProcessor;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.ObjectMapperProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 *
 * This Class Exports Entities from system to a template dir.
 *
 * structure:
 * - each entity has a dir named by uid and a file named {@value #FIELD_ENTITIES_JSON_FILE_NAME} in the output dir
 * - hierarchical entities has entity dirs in its parents entity dir with name of their relation field
 */
public class EntitiesToDirExporter {

	private static final Logger logger = Logger.getLogger(EntitiesToDirExporter.class);

	private static final String FIELD_ENTITIES_JSON_FILE_NAME = "info.json";

	/**
	 * Holds the stream for the info.json currently being written; it is reassigned, written,
	 * flushed and closed inside each exportEntityToHierarchyFormat call, including recursive ones.
	 */
	private FileOutputStream exportFileWriter;

	private ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();

	/**
	 * this method creates a new folder by given name and deletes folders file if it existed before.
	 * note that this method is not thread safe and may delete files created by other processes or threads.
	 */
	private File cleanAndCreate(File parentDir, String childName) throws IOException {
		// Any existing directory with this name is removed recursively with all its contents, so
		// an export never mixes with leftovers from an earlier run.
		File entityDir = new File(parentDir, childName);
		if (entityDir.exists())
			FileUtils.deleteDirectory(entityDir);
		entityDir.mkdirs();
		return entityDir;
	}

	public void exportAllEntities(EntityType entityType, File output)
			throws UnsupportedEncodingException, IOException, EntityObjectNotFoundException, EntityTypeNotFoundException {
		// Uses the "full" extent, which is passed down to getByUid_Enriched for every exported
		// entity.
		exportAllEntities(entityType, "full", output);
	}

	public void exportAllEntities(EntityType entityType, final String exportExtent, final File output)
			throws UnsupportedEncodingException, IOException, EntityObjectNotFoundException, EntityTypeNotFoundException {
		logger.info("Exporting entitytype '" + entityType.getKey() + "' to addr = " + output);
		try {
			// The processor is invoked once per instance of the type and returns null after
			// exporting it.
			EntityInstanceIterationUtils.iterateOverEntityType(new EntityProcessor() {

				@Override
				public EntityInstance process(EntityInstance entityInstance) throws Exception {
					// entityDir is a folder to export all fields of this entity instance
					String entityUid = entityInstance.getUid();
					File entityDir = cleanAndCreate(output, entityUid);

					exportEntityToHierarchyFormat(entityInstance, entityDir, exportExtent);
					return null;
				}
			}, entityType, false);
		} catch (Exception e) {
			// The exception is printed, then rethrown as is when it is an IOException, either
			// not-found exception or a RuntimeException; any other exception is wrapped in an
			// IOException naming the entity type key.
			System.out.println("An exception thrown when exporting entities with type = " + entityType.getKey());
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			if (e instanceof EntityObjectNotFoundException)
				throw (EntityObjectNotFoundException) e;
			if (e instanceof EntityTypeNotFoundException)
				throw (EntityTypeNotFoundException) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IOException("An exception thrown when exporting entities with type = " + entityType.getKey(), e);
		}
	}

	private void exportEntityToHierarchyFormat(EntityInstance entityInstance, File exportDir, String exportExtent)
			throws FileNotFoundException, JsonProcessingException, IOException, UnsupportedEncodingException,
			EntityObjectNotFoundException, EntityTypeNotFoundException, AccessDeniedException {
		ObjectNode entityJson = entityInstance.getData();
		EntityType entityType = entityInstance.getEntityType();
		logger.debug("exporting entity with uid = '" + entityJson.get("_uid") + "' to addr='" + exportDir.getAbsolutePath() + "'");

		// Listeners are looked up from the Spring context on every call, so each entity and each
		// nested entity passes through all of them before its fields are inspected.
		Map<String, EntityExportListener> exportListeners = ApplicationContextProvider.getInitializedApplicationContext().getBeansOfType(EntityExportListener.class);
		for (EntityExportListener entityExportListener : exportListeners.values()) {
			entityExportListener.onBeforeExport(entityType, entityJson);
		}

		// A schema property counts as relational only when the entity's data has that field and
		// the property's type names a known entity type that is weak. For example, a present field
		// "addresses" of type "address", where "address" is weak, is exported as a nested
		// directory rather than only in info.json.
		Map<String, PropertyInfo> properties = entityType.getProcessedEntitySchema().getProperties();
		List<String> relationalFields = new ArrayList<>();
		String entityUid = entityJson.get("_uid").asText();

		// find relational fields or fields whose content must be moved in another directory
		for (String field : properties.keySet()) {
			if (!entityJson.has(field))
				continue;

			EntityType entityTypeForRelation = EntityTypeMgr.getInstance().getByKey(properties.get(field).getType());
			if (entityTypeForRelation != null && entityTypeForRelation.isWeak())
				relationalFields.add(field);
		}

		// Any info.json already in exportDir is deleted and recreated empty before the new content
		// is written into it.
		File entityInfoFile = new File(exportDir, FIELD_ENTITIES_JSON_FILE_NAME);
		if (entityInfoFile.exists())
			entityInfoFile.delete();
		entityInfoFile.createNewFile();

		// The entity is read again by uid through its type's manager so that info.json holds the
		// enriched form for the requested extent rather than the raw data read above.
		EntityInstance enrichedentityInstance = getEntityMgrBean(entityType.getKey()).getByUid_Enriched(entityUid, exportExtent, true);

		JsonNode enricheDEntityJson = enrichedentityInstance.getData();

		exportFileWriter = new FileOutputStream(entityInfoFile);
		String entityString = mapper.writeValueAsString(enricheDEntityJson);

		// The serialized JSON is written as UTF-8 bytes.
		exportFileWriter.write(entityString.getBytes("UTF-8"));
		exportFileWriter.flush();
		exportFileWriter.close();

		// Nested exports start only after the parent's info.json is closed. Each field gets a
		// cleaned directory: a multiple field yields exportDir/field/<uid>/info.json for each uid
		// in its array, while a single field is exported directly into exportDir/field.
		for (String field : relationalFields) {
			PropertyInfo propertyInfo = properties.get(field);
			String enclosedEntityTypeKey = propertyInfo.getType();
			File subEntityDir = cleanAndCreate(exportDir, field);
			JsonNode relationsField = entityJson.get(field);
			if (propertyInfo.isMultiple()) {
				for (JsonNode array : relationsField) {
					String enclosedEntityUid = array.asText();
					EntityInstance enclosedEntityInstance = getEntityMgrBean(enclosedEntityTypeKey).getByUid(enclosedEntityUid, true);

					File singleEntityExportDir = cleanAndCreate(subEntityDir, enclosedEntityUid);
					exportEntityToHierarchyFormat(enclosedEntityInstance, singleEntityExportDir, exportExtent);
				}
			} else {
				String enclosedEntityUid = relationsField.asText();
				EntityInstance enclosedEntityInstance = getEntityMgrBean(enclosedEntityTypeKey).getByUid(enclosedEntityUid, true);
				exportEntityToHierarchyFormat(enclosedEntityInstance, subEntityDir, exportExtent);
			}
		}
	}

	/**
	 * Resolves the instance manager for a type key, used both for enrichment and for loading
	 * related entities; being protected, it can be overridden to supply a different manager.
	 */
	protected EntityInstanceMgr getEntityMgrBean(String entityTypeKey) throws EntityTypeNotFoundException {
		return EntityInstanceMgrProvider.getMgr(entityTypeKey);
	}

	/**
	 * Returns the exporter bean registered in the initialized Spring context.
	 */
	public static EntitiesToDirExporter getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntitiesToDirExporter.class);
	}
}
