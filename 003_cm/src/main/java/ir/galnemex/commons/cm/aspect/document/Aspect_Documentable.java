/*
 * Manages a multiple-valued document property whose entries are DocumentData records. Before an
 * add or an edit, each entry's hash, which on input names an uploaded temp file, is persisted
 * through the CM context and replaced by the persisted file's hash. Validation requires a
 * non-blank hash in every entry and a total file size within the property's maxSize limit.
 * Enrichment looks up the file by hash to add its name and download link. The search mapping and
 * search document index hash, title, file name and, for entity types with the document_extractable
 * aspect, the extracted content.
 */
package ir.galnemex.commons.cm.aspect.document;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.document.model.DocumentData;
import ir.galnemex.commons.cm.aspect.document_extractable.model.dao.EntityInstanceDAO_DocumentExtractRelated;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.util.SimpleJava;
import ir.galnemex.commons.util.i18n.MessageServiceUtil;
import ir.galnemex.commons.util.i18n.MessageTranslator;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class Aspect_Documentable extends AbstractAspect {

	private static final transient Logger logger = Logger.getLogger(Aspect_Documentable.class);

	public static final String ASPECT_NAME = "document";

	public static final String PROPERTY_CONTENT = "content";

	@Override
	public String getName() {
		return ASPECT_NAME;
	}

	@Override
	protected boolean isSearchable() {
		return true;
	}

	@Autowired
	private CmContextInterface<?> cmContext;

	@Autowired
	private MessageTranslator messageTranslator;

	public Aspect_Documentable() {
		super();
	}

	/**
	 * Parses the property's JSON array into records. A parse failure is logged with the whole
	 * entity and rethrown unchecked.
	 */
	public List<DocumentData> getDocumentsOf(EntityInstance entity) {
		List<DocumentData> attachmentList = null;
		try {
			attachmentList = entity.getList(getPropertyName(), DocumentData.class);
		} catch (JsonProcessingException e) {
			logger.error(
					"An entity instance was found with invalid Attachment aspect data. EntityInstance: "
							+ entity);
			throw new RuntimeException(e);
		}
		return attachmentList;
	}

	public void setDocumentsOf(EntityInstance entity, List<DocumentData> DocumentDataList) {
		entity.set(getPropertyName(), DocumentDataList);
	}

	/**
	 * Persists one entry. The incoming hash is a temp file reference, and it is swapped for the
	 * persisted file's hash. A missing temp file becomes a Bad Request response exception rather
	 * than an internal error.
	 */
	public DocumentData onSave(JsonNode singleData) {
		DocumentData singleDocumentData;
		try {
			singleDocumentData = JacksonUtils.deserilizeObject(singleData, DocumentData.class);
		} catch (JsonProcessingException e) {
			logger.error(
					"An entity instance was found with invalid Attachment aspect data. singleData: "
							+ singleData);
			throw new RuntimeException(e);
		}
		String tempFileReference = singleDocumentData.getHash();
		// get file from user's temp folder
		// TODO security? a specific user uses another user's temp file?

		CmFileInterface persistedFile = null;
		try {
			persistedFile = cmContext.persistTempFile(tempFileReference);
		} catch (UploadedFileNotFoundException e) {
			throw ResponseException.createWithStatus_BadRequest(e.getMessage());
		}
		singleDocumentData.setHash(persistedFile.getHashCodeString());
		return singleDocumentData;
	}

	/**
	 * Returns null when the property is absent or JSON null, which setDocumentsOf then stores
	 * unchanged. Otherwise it returns one persisted record per array element, in the same order.
	 */
	private List<DocumentData> onSave(EntityInstance entity) {
		if (entity.get(getPropertyName()) == null || entity.get(getPropertyName()).isNull()) {
			return null;
		}
		// The property must be a JSON array here; multiple is true for this aspect.
		ArrayNode data = (ArrayNode) entity.get(getPropertyName());
		List<DocumentData> output = new ArrayList<>();
		if (data == null || data.isNull()) {
			return null;
		}
		for (JsonNode singleData : data) {
			output.add(onSave(singleData));
		}
		return output;
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}

	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		setDocumentsOf(entityInstance, onSave(entityInstance));
	}

	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance,
			EntityInstance newEntityInstance) {
		// Only the new entity is processed, so every listed entry's hash is passed to
		// persistTempFile on each edit, including entries kept from before.
		setDocumentsOf(newEntityInstance, onSave(newEntityInstance));
	}

	/**
	 * Unlike onSave, a parse failure here is not logged; it is raised as an IllegalStateException.
	 */
	private DocumentData getSingleDocumentData(JsonNode data) {
		DocumentData singleDocumentData;
		try {
			singleDocumentData = JacksonUtils.deserilizeObject(data, DocumentData.class);
		} catch (JsonProcessingException e) {
			// entity does not seem to be an attachment
			throw new IllegalStateException("The attachment data is not parsable", e);
		}
		return singleDocumentData;
	}

	private CmFileInterface getCmFile(DocumentData singleDocumentData) {
		return cmContext.getFileByHashCodeString(singleDocumentData.getHash());
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance pi, boolean hasAccessToDeletedEntities, int depth) {
		DocumentData singleDocumentData = getSingleDocumentData(pi.getData());
		if (enrichSingleDocumentData(singleDocumentData))
			return null;
		return JacksonUtils.serializeObjectAsJsonNode(singleDocumentData);
	}

	/**
	 * The return value means "file not found": true leaves the record untouched, and false means
	 * the name and link were set from the stored file.
	 */
	public boolean enrichSingleDocumentData(DocumentData singleDocumentData) {
		CmFileInterface file = getCmFile(singleDocumentData);
		if (file == null) {
			return true;
		}
		singleDocumentData.setFileName(file.getName());
		singleDocumentData.setDownloadLink(file.getDownloadLink());
		return false;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance itemEntity) {
		JsonNode data = itemEntity.getData();
		DocumentData deserilizeObject;
		try {
			deserilizeObject = JacksonUtils.deserilizeObject(data, DocumentData.class);
			if (StringUtils.isBlank(deserilizeObject.getHash())) {
				return new ValidationErrorEntry(
						messageTranslator.getMessage("cm.validation.attachmentField.blankHash"),
						itemEntity);
			}
		} catch (JsonProcessingException e) {
			return new ValidationErrorEntry(
					messageTranslator.getMessage("cm.validation.attachmentField.invalid"),
					itemEntity);
		}
		return null;
	}

	/**
	 * Max size of the attachments.
	 * 
	 * <p>
	 * Reads maxSize from typeParams field of the corresponding propertyInfo. It
	 * is in Mega Byte.
	 * <p>
	 * Default is 100.
	 */
	public static final int DEFAULT_MAX_SIZE = 100;
	/**
	 * This is the typeParams key read below as the literal "maxSize".
	 */
	public static final String TYPE_PARAMS_MAX_SIZE = "maxSize";

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance) {
		PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
		int maxSize = DEFAULT_MAX_SIZE;
		JsonNode typeParams = propertyInfo.getTypeParams();
		if (typeParams != null && typeParams.has("maxSize"))
			maxSize = typeParams.get("maxSize").asInt();
		// Making byte from Mega Byte
		maxSize *= 1024 * 1024;
		int size = 0;
		for (JsonNode node : SimpleJava.wrapNotNull(propertyInstance.getData())) {
			DocumentData singleDocumentData = getSingleDocumentData(node);
			String hash = singleDocumentData.getHash();
			CmFileInterface fileByHashCodeString = cmContext.getFileByHashCodeString(hash);
			// Persisted files are measured by their stored size, and entries still in the temp
			// location by their temp file. A temp file that cannot be found is logged and adds
			// nothing to the total.
			if (fileByHashCodeString != null) {
				size += fileByHashCodeString.getSize();
			} else {
				// It seems that the attachment hasn't been persisted; it is
				// placed in a temp location
				try {
					size += cmContext.getTempFileSize(hash);
				} catch (FileNotFoundException e) {
					logger.warn(
							"A file property instance was found which doesn't exists in temp folder location"
									+ singleDocumentData,
							e);
				}
			}
		}
		// The limit is inclusive, so a total exactly equal to maxSize passes.
		if (size <= maxSize)
			return null;
		return new ValidationErrorEntry(
				messageTranslator.getMessage("cm.validation.attachmentField.maxSizeExceeded"),
				propertyInstance);
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		// Produces "title:fileName", for example "Contract:scan.pdf". The part after the colon is
		// empty when no stored file matches the hash.
		DocumentData singleDocumentData = getSingleDocumentData(singlePropertyInstance.getData());
		String title = singleDocumentData.getTitle();
		CmFileInterface cmFile = getCmFile(singleDocumentData);
		return title + ":" + (cmFile == null ? "" : cmFile.getName());
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> propertiesMap = new HashMap<String, Object>();
		Map<String, Object> hashMap = new HashMap<String, Object>();
		Map<String, Object> nameMap = new HashMap<String, Object>();
		hashMap.put("type", "string");
		hashMap.put("index", "not_analyzed");
		nameMap.put("type", "string");
		nameMap.put("analyzer", "vira_analyzer");
		propertiesMap.put("hash", hashMap);
		propertiesMap.put("fileName", nameMap);
		propertiesMap.put("content", nameMap);
		propertiesMap.put("title", nameMap);
		map.put("type", "nested");
		map.put("include_in_parent", true);
		map.put("properties", propertiesMap);
		return map;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		if (singlePropertyInstance == null) {
			return null;
		}
		Map<String, String> map = new HashMap<>();
		// Deleted-entity access is requested and depth 0 is passed. A null result means the file
		// is missing, and then no search document is produced.
		JsonNode enrichedData = getEnrichedData(singlePropertyInstance, true, 0);
		if (enrichedData == null) {
			return null;
		}
		String hashCode = enrichedData.get("hash").asText();

		EntityType entityType = singlePropertyInstance.getEntityInstance().getEntityType();
		// Extracted text is looked up by file hash, entity type key, instance uid and field name.
		// The content key is added only when extracted text exists.
		if (entityType.hasAspect("document_extractable")) {
			String fieldName = singlePropertyInstance.getPropertyInfo().getName();
			String entityInstanceUid = singlePropertyInstance.getEntityInstance().getUid();
			String extractedObject = EntityInstanceDAO_DocumentExtractRelated.getInstance()
					.getExtractedObject(hashCode, entityType.getKey(), entityInstanceUid, fieldName);
			if (extractedObject != null) {
				map.put("content", extractedObject);
			}
		}

		map.put("hash", hashCode);
		map.put("title", enrichedData.get("title").asText());
		map.put("fileName", enrichedData.get("fileName").asText());
		return map;
	}

	@Override
	public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntity, EntityInstance newEntity) {
		// Document properties use the default diff from AbstractAspect.
		return super.createDefaultPropertyDiff(oldEntity, newEntity);
	}

	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fieldName = propertyInfo.getName();
		// A multiple property becomes a collection whose element is a string field. Both the
		// collection and its element search the fileName sub-field, so queries match file names.
		// The single form takes its searchable flag from the property info.
		if (propertyInfo.isMultiple()) {
			return new FieldInfo_Collection(fieldName, fieldName,
					fieldName + "." + "fileName",
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false,
					new FieldInfo_String(fieldName, fieldName,
							fieldName + "." + "fileName",
							propertyInfo.getType(), null, true, false));
		}
		return new FieldInfo_String(fieldName, fieldName,
				fieldName + "." + "fileName", propertyInfo.getType(),
				MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
				propertyInfo.isSearchable(), true);
	}
}
