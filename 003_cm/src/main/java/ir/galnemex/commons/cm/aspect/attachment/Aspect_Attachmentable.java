/*
 * Keeps an entity instance's attachments as a JSON array of AttachmentData entries stored under
 * the aspect's property name. Before an add or edit, each entry's hash is treated as a temporary
 * upload reference. It is handed to cmContext to be persisted and then replaced by the stored
 * file's hash string. Reads go the other way: the hash is resolved to a stored file to fill in the
 * file name and download link, or to build a printable string. Validation checks single entries
 * for a non-blank hash and caps the total size of a property's files. The search methods describe
 * a nested index mapping and build the document for one entry.
 */
package ir.galnemex.commons.cm.aspect.attachment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.aspect.AbstractAspect;
import ir.galnemex.commons.cm.aspect.attachment.model.AttachmentData;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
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

public class Aspect_Attachmentable extends AbstractAspect {

	private static final transient Logger logger = Logger.getLogger(Aspect_Attachmentable.class);

	public static final String NAME = "attachment";
	public static final String PROPERTY_NAME = "@" + NAME;
	/**
	 * Default total size limit in megabytes for validateMultiple. It is scaled by 1024 * 1024
	 * there before being compared with the summed file sizes.
	 */
	public static final int DEFAULT_MAX_SIZE = 100;

	/**
	 * Key read from the property's typeParams to override DEFAULT_MAX_SIZE. It is in the same
	 * megabyte unit.
	 */
	public static final String TYPE_PARAMS_MAX_SIZE = "maxSize";

	@Autowired
	private CmContextInterface<?> cmContext;
	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Reads the whole property as a list of AttachmentData. Data that cannot be parsed is logged
	 * with the instance and rethrown unchecked, so callers never see a checked exception.
	 */
	@SuppressWarnings("unchecked")
	public List<AttachmentData> getAttachmentsOf(EntityInstance entityInstance) {
		List<AttachmentData> attachmentList = null;
		try {
			attachmentList = entityInstance.getList(getPropertyName(), AttachmentData.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid Attachment aspect data. EntityInstance: " + entityInstance);
			throw new RuntimeException(e);
		}
		return attachmentList;
	}

	/**
	 * Replaces the entire property value. The onBefore hooks pass null here when the property was
	 * absent.
	 */
	public void setAttachmentsOf(EntityInstance entityInstance, List<AttachmentData> attachmentDataList) {
		entityInstance.set(getPropertyName(), attachmentDataList);
	}

	@Override
	protected boolean isSearchable() {
		return true;
	}

	/**
	 * Precondition: the entry's hash holds a temp upload reference, not a persisted hash. For
	 * example, hash "tmp-ref" is passed to persistTempFile, and the returned file's hash string
	 * overwrites it on the same object that is returned. A reference with no uploaded file becomes
	 * a bad-request ResponseException carrying the original message.
	 */
	public AttachmentData onSave(JsonNode singleData) {
		AttachmentData singleAttachmentData;
		try {
			singleAttachmentData = JacksonUtils.deserilizeObject(singleData, AttachmentData.class);
		} catch (JsonProcessingException e) {
			logger.error("An entity instance was found with invalid Attachment aspect data. singleData: " + singleData);
			throw new RuntimeException(e);
		}
		String tempFileReference = singleAttachmentData.getHash();
		try {
			CmFileInterface persistedFile = cmContext.persistTempFile(tempFileReference);
			singleAttachmentData.setHash(persistedFile.getHashCodeString());
			return singleAttachmentData;
		} catch (UploadedFileNotFoundException e) {
			throw ResponseException.createWithStatus_BadRequest(e.getMessage());
		}
	}

	/**
	 * Returns null when the property is missing or JSON null, so the caller writes null back. Any
	 * other value must be an array, because it is cast to ArrayNode before each element goes
	 * through the single-entry onSave.
	 */
	private List<AttachmentData> onSave(EntityInstance entityInstance) {
		JsonNode rawData = entityInstance.get(getPropertyName());
		if (JacksonUtils.isNull(rawData))
			return null;
		ArrayNode data = (ArrayNode) rawData;
		List<AttachmentData> output = new ArrayList<>();
		for (JsonNode singleData : data)
			output.add(onSave(singleData));
		return output;
	}

	@Override
	protected boolean isMultiple() {
		return true;
	}

	/**
	 * Upon adding a new entity instance, this method should be called to save
	 * the uploaded file in the backend. When the uploaded file is sent to the
	 * backend, a temporary reference is created for it. This temporary
	 * reference is sent back to the front-end. In order to create the new
	 * entity instance with this uploaded file included, front-end sends this
	 * temp file reference together with other data. This method, persists the
	 * temp file (Retrieved from the new entity instance) and replaces the temp
	 * reference with a newly created CmFile instance hashcode string.
	 * <p>
	 * After calling this method, the entity instance data is ready to be stored
	 * in the database for good.
	 */
	@Override
	public void onBeforeAddEntityInstance(EntityInstance entityInstance) {
		setAttachmentsOf(entityInstance, onSave(entityInstance));
	}

	/**
	 * Only the new instance is read. Every entry in its list, including entries kept from the old
	 * instance, is passed to persistTempFile.
	 */
	@Override
	public void onBeforeEditEntityInstance(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		setAttachmentsOf(newEntityInstance, onSave(newEntityInstance));
	}

	/**
	 * Unlike validate, a parse failure here is not reported as a validation error. It throws
	 * IllegalStateException, so it relies on data that has already been validated.
	 */
	private AttachmentData getSingleAttachmentData(JsonNode data) {
		try {
			return JacksonUtils.deserilizeObject(data, AttachmentData.class);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("The attachment data is not parsable", e);
		}
	}

	private CmFileInterface getCmFile(AttachmentData singleAttachmentData) {
		return cmContext.getFileByHashCodeString(singleAttachmentData.getHash());
	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {
		AttachmentData singleAttachmentData = getSingleAttachmentData(singlePropertyInstance.getData());
		// A true result means no stored file matched the hash, and the value is then enriched to
		// null. Otherwise the entry is returned with its file name and download link set.
		if (enrichSingleAttachmentData(singleAttachmentData))
			return null;
		else
			return JacksonUtils.serializeObjectAsJsonNode(singleAttachmentData);
	}

	/**
	 * The return value is inverted: true means the file was not found and nothing was changed,
	 * false means the entry was enriched in place.
	 */
	public boolean enrichSingleAttachmentData(AttachmentData singleAttachmentData) {
		CmFileInterface file = getCmFile(singleAttachmentData);
		if (file == null)
			return true;
		singleAttachmentData.setFileName(file.getName());
		singleAttachmentData.setDownloadLink(file.getDownloadLink());
		return false;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		JsonNode data = singlePropertyInstance.getData();
		AttachmentData deserilizeObject;
		// A null return means valid. Unparsable data gives the "invalid" message, and a parsable
		// entry with a blank hash gives the "blankHash" message.
		try {
			deserilizeObject = JacksonUtils.deserilizeObject(data, AttachmentData.class);
			if (StringUtils.isBlank(deserilizeObject.getHash()))
				return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.attachmentField.blankHash"), singlePropertyInstance);
			return null;
		} catch (JsonProcessingException e) {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.attachmentField.invalid"), singlePropertyInstance);
		}
	}

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance) {
		PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
		// With typeParams {"maxSize": 5}, the limit becomes 5 * 1024 * 1024 = 5242880. Without
		// typeParams or the key, it is 100 * 1024 * 1024 = 104857600.
		int maxSize = DEFAULT_MAX_SIZE;
		JsonNode typeParams = propertyInfo.getTypeParams();
		if (typeParams != null && typeParams.has(TYPE_PARAMS_MAX_SIZE))
			maxSize = typeParams.get(TYPE_PARAMS_MAX_SIZE).asInt();
		maxSize = maxSize * 1024 * 1024;
		int size = 0;
		for (JsonNode node : SimpleJava.wrapNotNull(propertyInstance.getData())) {
			AttachmentData singleAttachmentData = getSingleAttachmentData(node);
			String hash = singleAttachmentData.getHash();
			// A hash is looked up first among persisted files and then as a temp upload. Before
			// onSave runs, entries can still carry temp references.
			CmFileInterface fileByHashCodeString = cmContext.getFileByHashCodeString(hash);
			if (fileByHashCodeString != null)
				size += fileByHashCodeString.getSize();
			else {
				try {
					size += cmContext.getTempFileSize(hash);
				} catch (FileNotFoundException e) {
					// A temp reference that cannot be found is logged and adds nothing to the
					// total, so it never causes a size error by itself.
					logger.warn("A file property instance was found which doesn't exists in temp folder location" + singleAttachmentData, e);
				}
			}
		}
		// The comparison is strict, so a total exactly equal to the limit passes.
		if (size > maxSize) {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.attachmentField.maxSizeExceeded"), propertyInstance);
		}
		return null;
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		AttachmentData singleAttachmentData = getSingleAttachmentData(singlePropertyInstance.getData());
		String title = singleAttachmentData.getTitle();
		CmFileInterface cmFile = getCmFile(singleAttachmentData);
		// If the hash matches no stored file, only the title is printed. Otherwise the result is
		// title and file name joined by a colon, e.g. "Invoice:scan.pdf".
		return cmFile == null ? title : title + ":" + cmFile.getName();
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		// Builds a nested mapping, with include_in_parent, whose sub-fields match the map produced
		// by getSearchDocumentDefinition. The hash is not analyzed so it matches exactly, while
		// fileName and title go through the named analyzer.
		Map<String, Object> map = new HashMap<>();
		Map<String, Object> propertiesMap = new HashMap<>();
		Map<String, Object> hashMap = new HashMap<>();
		Map<String, Object> nameMap = new HashMap<>();
		hashMap.put("type", "string");
		hashMap.put("index", "not_analyzed");
		nameMap.put("type", "string");
		nameMap.put("analyzer", "vira_analyzer");
		propertiesMap.put("hash", hashMap);
		propertiesMap.put("fileName", nameMap);
		// Title reuses the same nameMap object as fileName, so changing one changes both.
		propertiesMap.put("title", nameMap);
		map.put("type", "nested");
		map.put("include_in_parent", true);
		map.put("properties", propertiesMap);
		return map;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		// A null instance gives null, and JSON-null data is returned unchanged. Otherwise hash and
		// title are read straight from the data.
		if (singlePropertyInstance == null)
			return null;
		JsonNode data = singlePropertyInstance.getData();
		if (JacksonUtils.isNull(data))
			return data;
		Map<String, String> map = new HashMap<>();
		String hashCode = data.get("hash").asText();
		map.put("hash", hashCode);
		map.put("title", data.get("title").asText());
		String attachmentFileName = null;
		JsonNode attachmentFileNameNode = data.get("fileName");
		// A fileName already present in the data is used as is. Otherwise it is looked up by hash,
		// and the key is left out when neither source yields a name.
		if (JacksonUtils.isNotNull(attachmentFileNameNode)) {
			attachmentFileName = attachmentFileNameNode.asText();
		} else {
			CmFileInterface file = cmContext.getFileByHashCodeString(hashCode);
			if (file != null)
				attachmentFileName = file.getName();
		}
		if (attachmentFileName != null)
			map.put("fileName", attachmentFileName);
		return map;
	}

	@Override
	public EntityInstanceDiff createPropertyDiff(EntityInstance oldEntityInstance, EntityInstance newEntityInstance) {
		return super.createDefaultPropertyDiff(oldEntityInstance, newEntityInstance);
	}

	/**
	 * The field's search path is the property name plus ".fileName", so searches on this field
	 * match file names. For multiple properties, a string field with a null label is wrapped in a
	 * collection field, and the label sits on the collection.
	 */
	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String fieldName = propertyInfo.getName();
		if (propertyInfo.isMultiple())
			return new FieldInfo_Collection(fieldName, fieldName, fieldName + "." + "fileName",
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), false, new FieldInfo_String(fieldName, fieldName, fieldName + "."
							+ "fileName", propertyInfo.getType(), null, true, false));
		else
			return new FieldInfo_String(fieldName, fieldName, fieldName + "." + "fileName", propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()), propertyInfo.isSearchable(), true);
	}
}
