/*
 * Handles properties of type "file", whose stored value is a text hash that refers to an uploaded
 * file. Validation checks three things: the value must be text, the temp file's extension must be
 * in the configured list, and the total size must fit a limit. On save, the temp reference becomes
 * a persisted file, and that file's hash is stored. Reading and indexing resolve the hash through
 * cmContext to get the file's name and download link, and fall back to the raw text or null when
 * no file matches. Size lookups try the temp file first and the persisted file second, so checks
 * work both before and after persistence.
 */
package ir.galnemex.commons.cm.core.field_type.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import ir.galnemex.commons.api.ResponseException;
import ir.galnemex.commons.api.search.field.FieldInfo;
import ir.galnemex.commons.api.search.field.types.FieldInfo_Collection;
import ir.galnemex.commons.api.search.field.types.FieldInfo_String;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.UploadedFileNotFoundException;
import ir.galnemex.commons.cm.core.field_type.AbstractFieldTypeHandler;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.core.validation.ValidationErrorEntry;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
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

public class FileFieldTypeHandler extends AbstractFieldTypeHandler {
	
	private static final transient Logger logger = Logger.getLogger(FileFieldTypeHandler.class);

	public static final String TYPE = "file";

	public static final String ENRICHED_PROPERTY_HASH              = "hash";
	public static final String ENRICHED_PROPERTY_NAME              = "name";
	public static final String ENRICHED_PROPERTY_DOWNLOAD_LINK     = "downloadLink";

	public static final String WIDGET_IMAGE_SELECTOR = "imageSelector";

	/**
	 * Key in typeParams for the size limit; the value is multiplied by 1024 in isSizeValid.
	 */
	public static final String TYPE_PARAMS_MAX_SIZE = "maxSize";

	/**
	 * Key in typeParams for a JSON array of allowed extensions without the dot. Each entry is
	 * compared, case-sensitively, with the text after the last dot of the temp file name.
	 */
	public static final String VALID_EXTENSIONS = "validExtensions";
	/**
	 * Fallback limit used when neither typeParams nor the cm.upload.defaultLimitSize property
	 * gives one; it is also scaled by 1024.
	 */
	public static final int DEFAULT_SIZE = 100000;

	@Autowired
	private CmContextInterface<?> cmContext;
	
	@Autowired
	private MessageTranslator messageTranslator;

	@Override
	public boolean canHandle(PropertyInfo propertyInfo) {

		if (TYPE.equals(propertyInfo.getType())) {
			return true;
		}
		else {
			return false;
		}

	}

	@Override
	public JsonNode getEnrichedData(SinglePropertyInstance singlePropertyInstance, boolean hasAccessToDeletedEntities, int depth) {

		// Resolves the stored hash; a hash that matches no persisted file yields null here, and so
		// no enriched node.
		CmFileInterface file = getCmFile(singlePropertyInstance);

		// if the data doesn't point to a valid file for any reason, return null;
		if (file == null) {
			return null;
		}

		ObjectNode node = JsonNodeFactory.instance.objectNode();

		// data
		node.put(ENRICHED_PROPERTY_HASH, singlePropertyInstance.getData().asText());

		// name
		node.put(ENRICHED_PROPERTY_NAME, file.getName());

		// downloadLink
		node.put(ENRICHED_PROPERTY_DOWNLOAD_LINK, file.getDownloadLink());

		return node;
	}
	
	private CmFileInterface getCmFile(PropertyInstance propertyInstance){
		// get file
		CmFileInterface file = cmContext.getFileByHashCodeString(propertyInstance.getData().asText());
		return file;
	}

	@Override
	public ValidationErrorEntry validate(SinglePropertyInstance singlePropertyInstance) {
		// Checks run in order and the first failure is returned: non-text data, then a disallowed
		// extension, then size; null means valid.
		JsonNode data = singlePropertyInstance.getData();
		
		// must be textual
		if (!data.isTextual()) {
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.fileField.invalid"), singlePropertyInstance);
		}
		try {
			// isExtensionValid returns true when the extension is not in the allowed list, so true
			// here means reject.
			if (isExtensionValid(singlePropertyInstance)) {
				return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.fileField.extensions.invalid"), singlePropertyInstance);
			}
		} catch (FileNotFoundException e) {
			// A missing temp file, as for a value that already holds a persisted hash, is only
			// logged, and the size check still runs.
			logger.warn("A file property instance was found which doesn't exists in temp folder location" + singlePropertyInstance,e);
		}
		if(!isSizeValid(singlePropertyInstance)){
			return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.fileField.size.invalid"), singlePropertyInstance);
		}
		return null;
	}

	@Override
	public ValidationErrorEntry validateMultiple(PropertyInstance propertyInstance) {
		// For a multi-valued property the limit applies to the sum of all its files, not to each
		// file.
		if (isSizeValid(propertyInstance)) {
			return null;
		}
		return new ValidationErrorEntry(messageTranslator.getMessage("cm.validation.fileField.size.invalid"), propertyInstance);
	}
	
	/*
	 * returns false if the sum of all file properties is greater than max size
	 */
	private boolean isSizeValid(PropertyInstance propertyInstance) {
		PropertyInfo propertyInfo = propertyInstance.getPropertyInfo();
		JsonNode typeParams = propertyInfo.getTypeParams();
		long maxSize = 0L;
		long size = 0L;
		if (typeParams != null && typeParams.has(TYPE_PARAMS_MAX_SIZE)) {
			// asInt yields 0 for a non-numeric entry, which makes every file larger than zero
			// fail.
			maxSize = typeParams.get(TYPE_PARAMS_MAX_SIZE).asInt();
		} else {
			maxSize = getDefaultSize();
		}
		// Scales the configured figure by 1024: a maxSize of 500 allows up to 512000, in the units
		// that getTempFileSize and getSize return.
		maxSize = maxSize * 1024L;
		
		if (propertyInstance instanceof SinglePropertyInstance) {
			SinglePropertyInstance singlePropertyInstance = (SinglePropertyInstance) propertyInstance;
			size = getUploadedFileSize(singlePropertyInstance);
		} else {
			List<SinglePropertyInstance> singlePropertyInstanceList = propertyInstance.getSinglePropertyInstanceList();
			for (SinglePropertyInstance node : singlePropertyInstanceList) {
				size += getUploadedFileSize(node);
			}
		}
		// An equal size passes, so a limit of 512000 accepts exactly 512000.
		if (size <= maxSize) {
			return true;
		} else {
			return false;
		}
	}
	
	private int getDefaultSize(){
		// Integer.parseInt throws NumberFormatException if the property is set but is not a whole
		// number.
		String property = ApplicationContextProvider.getProperty("cm.upload.defaultLimitSize");
		int defaultSize;
		if (!StringUtils.isBlank(property)) {
			defaultSize = Integer.parseInt(property);
		} else {
			defaultSize = DEFAULT_SIZE;
		}
		return defaultSize;
	}
	
	public boolean isExtensionValid(SinglePropertyInstance singlePropertyInstance) throws FileNotFoundException{
		PropertyInfo propertyInfo = singlePropertyInstance.getPropertyInfo();

		JsonNode typeParams = propertyInfo.getTypeParams();
		List<String> posfixList = new ArrayList<String>();
		// Without a validExtensions entry, any extension is accepted.
		if(typeParams != null && typeParams.has(VALID_EXTENSIONS)){
			JsonNode postfixs = typeParams.get(VALID_EXTENSIONS);
			for(JsonNode jsonNode : postfixs){
				posfixList.add(jsonNode.asText());
			}
			String hash = singlePropertyInstance.getData().asText();
			String tempFileName = cmContext.getTempFileName(hash);
			// Splits on literal dots: "scan.v2.pdf" gives the last part "pdf", and a name with no
			// dot gives the whole name as the extension.
			String[] split = tempFileName.split("\\.");
			String filePostfix = split[split.length-1];
			if(posfixList.contains(filePostfix)){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	private long getUploadedFileSize(SinglePropertyInstance singlePropertyInstance) {
		long size;
		String hash = singlePropertyInstance.getData().asText();
		try {
			size = cmContext.getTempFileSize(hash);
		} catch (FileNotFoundException e) {
			// no temp file with hash happens when the hash is of the persisted file
			CmFileInterface persistedFile = cmContext.getFileByHashCodeString(hash);
			if (persistedFile != null) {
				size = persistedFile.getSize();
			} else {// file does not exists, and will throw exception in onSave
				size = 0L;
			}
		}
		return size;
	}

	@Override
	public String getPrintableString(SinglePropertyInstance singlePropertyInstance) {
		// Falls back to the raw hash text when the file can't be resolved.
		CmFileInterface cmFile = getCmFile(singlePropertyInstance);
		if (cmFile == null) {
			return singlePropertyInstance.getData().asText();
		} else {
			return cmFile.getName();
		}
	}

	@Override
	public JsonNode onSave(SinglePropertyInstance singlePropertyInstance) {
		// Null data is stored as is; any other value is read as a temp file reference, persisted,
		// and replaced by the persisted file's hash.
		JsonNode data = singlePropertyInstance.getData();
		if (JacksonUtils.isNull(data)) {
			return data;
		}

		String tempFileReference = data.asText();

		try {
			CmFileInterface persistedFile = cmContext.persistTempFile(tempFileReference);
			return new TextNode(persistedFile.getHashCodeString());
		}
		catch (UploadedFileNotFoundException e) {
			// A reference with no uploaded file becomes a 400 response that carries the exception
			// message.
			throw ResponseException.createWithStatus_BadRequest(e.getMessage());
		}
	}

	@Override
	public Map<String, Object> getSearchMappingDefinition(PropertyInfo propertyInfo) {
		// Generate a mapping definition such as:
		//    {
		//        "properties": { "hash": { "type": "string", "index": "not_analyzed" },
		//                        "name": { "type": "string", "analyzer": "vira_analyzer" } },
		//        "type": "nested",
		//        "include_in_parent": true
		//    }
		// Note: We are not interested in downloadLink
		// Most important notes:
		// 1. name entry is analyzed
		// 2. hash's type is string but it's not analyzed

		Map<String, Object> mappingDefinition = new HashMap<>();

		Map<String, Object> propertiesMap = new HashMap<>();
		// Empty maps are added first and then fetched back to be filled in, so the hash and name
		// entries end up nested under properties.
		propertiesMap.put(ENRICHED_PROPERTY_HASH, new HashMap<>());
		propertiesMap.put(ENRICHED_PROPERTY_NAME, new HashMap<>());
		@SuppressWarnings("unchecked")
		Map<String, Object> hashMap = (Map<String, Object>) propertiesMap.get(ENRICHED_PROPERTY_HASH);
		hashMap.put("type", "string");
		hashMap.put("index", "not_analyzed");
		@SuppressWarnings("unchecked")
		Map<String, Object> nameMap = (Map<String, Object>) propertiesMap.get(ENRICHED_PROPERTY_NAME);
		nameMap.put("type", "string");
		nameMap.put("analyzer"  , "vira_analyzer");

		mappingDefinition.put("type", "nested");
		mappingDefinition.put("include_in_parent", true);
		mappingDefinition.put("properties", propertiesMap);

		return mappingDefinition;
	}

	@Override
	public Object getSearchDocumentDefinition(SinglePropertyInstance singlePropertyInstance) {
		if(singlePropertyInstance == null)
			return null;
		String hash = singlePropertyInstance.getData().asText();
		CmFileInterface file = getCmFile(singlePropertyInstance);
		// The name is null when the hash resolves to no file; the hash is still indexed.
		String fileName = file == null ? null : file.getName();
		Map<String, String> sourceMap = new HashMap<>();
		sourceMap.put(ENRICHED_PROPERTY_HASH, hash);
		sourceMap.put(ENRICHED_PROPERTY_NAME, fileName);
		return sourceMap;
	}


	@Override
	public FieldInfo<?> createFieldInfo(PropertyInfo propertyInfo) {
		String name = propertyInfo.getName();
		// Both shapes point the search path at name + ".name", the analyzed file-name field of the
		// nested mapping, e.g. "attachment.name".
		if(propertyInfo.isMultiple()) {
			FieldInfo_String textInfo = new FieldInfo_String(
					name,
					name,
					name + "." + ENRICHED_PROPERTY_NAME,
					propertyInfo.getType(),
					null,
					true,
					false);
			return new FieldInfo_Collection(
					name,
					name,
					name + "." + ENRICHED_PROPERTY_NAME,
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
					false,
					textInfo);
		} else {
			return new FieldInfo_String(
					name,
					name,
					name + "." + ENRICHED_PROPERTY_NAME,
					propertyInfo.getType(),
					MessageServiceUtil.createVerbatimKey(propertyInfo.getLabel()),
					propertyInfo.isSearchable(),
					true);
		}
	}
}
