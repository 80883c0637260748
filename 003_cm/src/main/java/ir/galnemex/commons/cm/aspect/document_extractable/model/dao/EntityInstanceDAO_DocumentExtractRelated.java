/*
 * Keeps each entity's extraction state in the property owned by Aspect_DocumentExtractable and
 * keeps the extracted text in files on disk. A worker claims work through
 * getOneReadyEntityInstanceAndSetStateExtracting, which finds a READY entity and writes EXTRACTING
 * in a single synchronized call. saveExtractedObject and getExtractedObject share one path scheme,
 * built under the textExtraction.basePath property.
 */
package ir.galnemex.commons.cm.aspect.document_extractable.model.dao;

import com.mongodb.BasicDBObject;

import ir.galnemex.commons.cm.aspect.document_extractable.Aspect_DocumentExtractable;
import ir.galnemex.commons.cm.aspect.document_extractable.model.logic.ExtractState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceDAO_DocumentExtractRelated {
	@Autowired
	private EntityInstanceDAO entityInstanceDAO;
	
	@Autowired
	private Aspect_DocumentExtractable aspect_DocumentExtractable;
	private static final Logger logger = Logger.getLogger(EntityInstanceDAO_DocumentExtractRelated.class);
	
	public EntityInstanceDAO getEntityInstanceDAO(){
		return entityInstanceDAO;
	}

	public static EntityInstanceDAO_DocumentExtractRelated getInstance() {
		return ApplicationContextProvider.getInitializedApplicationContext()
				.getBean(EntityInstanceDAO_DocumentExtractRelated.class);
	}

	/**
	 * Builds a Mongo query that matches the aspect's property against the state's integer code,
	 * for example READY matches the value 1.
	 */
	private synchronized EntityInstance getOneEntityByExtractState(EntityType entityType, ExtractState extractState,
			boolean hasAccessToDeletedEntities) {
		BasicDBObject query = new BasicDBObject();
		query.append(aspect_DocumentExtractable.getPropertyName(), extractState.getValue());
		return entityInstanceDAO.getOneEntityByQuery(entityType, query, hasAccessToDeletedEntities);
	}

	/**
	 * Synchronized so that two callers using this bean cannot both fetch the same READY entity
	 * before either has written EXTRACTING. Deleted entities are included in the search, and null
	 * is returned when no entity is READY.
	 */
	public synchronized EntityInstance getOneReadyEntityInstanceAndSetStateExtracting(EntityType entityType) {
		EntityInstance object = getOneEntityByExtractState(entityType, ExtractState.READY, true);
		if (object != null) {
			setEntityInstanceExtractState(object, ExtractState.EXTRACTING, true);
		}
		return object;
	}

	public void setEntityInstanceExtractState(EntityInstance entityInstance, ExtractState extractState,
			boolean hasAccessToDeletedEntities) {
		// The state is written on the entity object and then persisted with addOrUpdate.
		entityInstance.set(aspect_DocumentExtractable.getPropertyName(), extractState.getValue());
		entityInstanceDAO.addOrUpdate(entityInstance);
	}

	/**
	 * For example, basePath "/data/text", entity type "report", uid "u1", field "file" and hash
	 * "abc" give "/data/text/report/u1/file/abc" on a system that uses "/" as its separator.
	 */
	private String getFilePath(String hashCode,String entityType,String entityInstanceUid,String fieldName){
		String basePath = ApplicationContextProvider.getProperty("textExtraction.basePath");
    	String fileSeperator = File.separator;
    	return basePath + fileSeperator + entityType + fileSeperator + entityInstanceUid + fileSeperator + fieldName + fileSeperator + hashCode;
    }
	
	/**
	 * Commons IO creates any missing parent folders and writes with the platform default charset.
	 * A write failure is only logged, and the caller is never told about it.
	 */
	public void saveExtractedObject(String hashCode, String entityType, String entityInstanceUid, String fieldName,String content){
		try {
			FileUtils.writeStringToFile(new File(getFilePath(hashCode,entityType,entityInstanceUid,fieldName)), content);
		} catch (IOException e) {
			logger.error("Error in saving extracted text file in: " + getFilePath(hashCode,entityType,entityInstanceUid,fieldName),e);
		}
	}
	
	/**
	 * Returns null both when no file exists, which is logged only at debug level, and when reading
	 * fails, which is logged as an error.
	 */
	public String getExtractedObject(String hashCode, String entityType, String entityInstanceUid, String fieldName){
		String content = null;
		try {
			content = FileUtils.readFileToString(new File(getFilePath(hashCode,entityType,entityInstanceUid,fieldName)));
		} catch (FileNotFoundException e) {
			logger.debug("index Document field of EntityType:" + entityType + ", Entity uid: " + entityInstanceUid
					+ ", field name is :" + fieldName + ", and there is no extracted file for it");
		} catch (IOException e) {
			logger.error("Error in getting extracted text file in: " + getFilePath(hashCode,entityType,entityInstanceUid,fieldName),e);
		}
		return content;
		
	}

}
