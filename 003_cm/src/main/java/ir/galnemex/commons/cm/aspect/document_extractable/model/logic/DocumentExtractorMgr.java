/*
 * Extracts the text of every document that an entity refers to and saves it through
 * EntityInstanceDAO_DocumentExtractRelated. Documents come from two sources: the "document"
 * aspect, if the entity type has one, and every data field whose schema type is "document". Each
 * document is identified by a hash, which is looked up in cmContext, read with
 * FileTextDataExtractorService, and written out as text when the result is not blank. The public
 * extractEntity returns true if at least one document produced text, and it always attempts every
 * document, including after an earlier one has failed.
 */
package ir.galnemex.commons.cm.aspect.document_extractable.model.logic;

import ir.galnemex.commons.cm.aspect.document.Aspect_Documentable;
import ir.galnemex.commons.cm.aspect.document.model.DocumentData;
import ir.galnemex.commons.cm.aspect.document_extractable.model.dao.EntityInstanceDAO_DocumentExtractRelated;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.core.CmFileInterface;
import ir.galnemex.commons.cm.core.schema.PropertyInfo;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.PropertyInstance;
import ir.galnemex.commons.cm.model.entity_instance.SinglePropertyInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.data_analysis.text_extraction.FileTextDataExtractorService;
import ir.galnemex.data_analysis.text_extraction.entity.ExtractedObject;
import ir.galnemex.data_analysis.text_extraction.entity.Page;
import ir.galnemex.data_analysis.text_extraction.exception.FileTextDataExtractionException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DocumentExtractorMgr {
	private static DocumentExtractorMgr instance = null;
	private static Logger logger = Logger.getLogger(DocumentExtractorMgr.class);
	@Autowired
	private CmContextInterface<?> cmContext;
	@Autowired
	private Aspect_Documentable aspect = ApplicationContextProvider
			.getInitializedApplicationContext().getBean(Aspect_Documentable.class);

	public static DocumentExtractorMgr getInstance() {
		if (instance == null) {
			instance = new DocumentExtractorMgr();
		}
		return instance;
	}

	/**
	 * Needs an initialized application context that contains a CmContextInterface bean.
	 */
	public DocumentExtractorMgr() {
		cmContext = (CmContextInterface<?>) ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(CmContextInterface.class);
	}

	/**
	 * Runs the aspect documents first and then the fields; both flags are fully computed before
	 * the final OR, so neither path cuts the other short.
	 */
	public boolean extractEntity(EntityInstance entityInstance) {
		EntityType entityType = entityInstance.getEntityType();
		boolean isAspectExtract = false;
		boolean isFieldExtract = false;
		if (entityType.hasAspect("document")) {
			List<DocumentData> documents = aspect.getDocumentsOf(entityInstance);
			isAspectExtract = extractEntity(documents, entityType.getKey(), entityInstance.getUid(),
					aspect.getPropertyName());
		}
		// A data field that has no schema entry is logged and skipped, and the remaining fields
		// are still processed.
		for (String key : entityInstance.getDataFieldNames()) {
			PropertyInfo propertyInfo = entityType.getProcessedEntitySchema().getProperties().get(key);
			if (propertyInfo == null) {
				logger.error("in EntityType: " + entityInstance.getEntityTypeKey() + ",entity with uid: "
						+ entityInstance.getUid() + ", have property: " + key + ", but it dont have property info");
				continue;
			}
			if (canExtract(propertyInfo)) {
				PropertyInstance propertyInstance = entityInstance.getPropertyInstance(key);
				boolean thisFieldExtracted = extractEntity(propertyInstance);
				// Once a field has succeeded the flag stays true, while later fields are still
				// extracted; for example, results false, true, false give true.
				if (!isFieldExtract) {
					isFieldExtract = thisFieldExtracted;
				}
			}
		}

		return isAspectExtract || isFieldExtract;
	}

	private boolean extractEntity(PropertyInstance propertyInstance) {
		List<SinglePropertyInstance> singlePropertyInstances = propertyInstance.getSinglePropertyInstanceList();
		boolean isEntityExtracted = false;
		for (SinglePropertyInstance singlePropertyInstance : singlePropertyInstances) {
			// Sets the back-reference that the single-value overload reads to get the entity type
			// key and uid.
			singlePropertyInstance.setEntityInstance(propertyInstance.getEntityInstance());
			boolean isThisPropertyExtracted = extractEntity(singlePropertyInstance);
			if (!isEntityExtracted) {
				isEntityExtracted = isThisPropertyExtracted;
			}
		}
		return isEntityExtracted;
	}

	/**
	 * Uses the same type string as DocumentFieldTypeHandler.TYPE, so exactly the properties that
	 * handler serves are extracted.
	 */
	private boolean canExtract(PropertyInfo propertyInfo) {
		if (propertyInfo.getType().equals("document")) {
			return true;
		}
		return false;
	}

	private boolean extractEntity(List<DocumentData> documents, String entityType, String entityInstanceUid,
			String fieldName) {
		boolean isEntityExtracted = false;
		// A null list from the aspect yields false without any lookups.
		if (documents != null) {
			for (DocumentData document : documents) {
				String hash = document.getHash();
				boolean isThisDocExtracted = extractAndAddFile(hash, entityType, entityInstanceUid, fieldName);
				if (!isEntityExtracted) {
					isEntityExtracted = isThisDocExtracted;
				}
			}
		}
		return isEntityExtracted;
	}

	private boolean extractEntity(SinglePropertyInstance singlePropertyInstance) {
		// Expects the stored JSON value to contain a "hash" field that identifies the file in
		// cmContext.
		String hash = singlePropertyInstance.getData().get("hash").asText();
		boolean isThisFieldExtract = extractAndAddFile(hash,
				singlePropertyInstance.getEntityInstance().getEntityTypeKey(),
				singlePropertyInstance.getEntityInstance().getUid(), singlePropertyInstance.getPropertyInfo().getName());
		return isThisFieldExtract;
	}

	/**
	 * Returns true only when text was extracted, was not blank, and was handed to the DAO. A hash
	 * with no file, a blank result, or an extraction or IO exception each return false after
	 * logging.
	 */
	private boolean extractAndAddFile(String hash, String entityType, String entityInstanceUid, String fieldName) {
		boolean isExtracted = false;
		CmFileInterface file = cmContext.getFileByHashCodeString(hash);
		if (file == null) {
			logger.error("try to extract file which not exist, hashCode is: " + hash);
			return isExtracted;
		}
		logger.info("Start extracting: " + file.getName() + ", in entityType: " + entityType + ", entityInstanceUid: "
				+ entityInstanceUid + ", in field: " + fieldName);
		long time = (new Date()).getTime();
		try {
			ExtractedObject extracted = FileTextDataExtractorService.getInstance()
					.extractDataToObject(file.getBinaryStream(), file.getName(), null);
			StringBuilder extractedText = new StringBuilder();
			// Each page is followed by a newline, so pages "a" and "b" become "a\nb\n".
			for (Page page : extracted.getExtractedBody()) {
				extractedText.append(page.toString()).append("\n");
			}
			String contentValue = extractedText.toString();
			if (!StringUtils.isBlank(contentValue)) {
				EntityInstanceDAO_DocumentExtractRelated.getInstance().saveExtractedObject(hash, entityType,
						entityInstanceUid, fieldName, contentValue);
				isExtracted = true;
				logger.info(file.getName() + " successfully extracted in " + ((new Date()).getTime() - time)+ " milisecond");
			} else {
				logger.info("No text found for: " + file.getName());
			}
		} catch (FileTextDataExtractionException | IOException e) {
			logger.error("can not extract text of file" + file.getName(), e);
		}
		return isExtracted;
	}
}
