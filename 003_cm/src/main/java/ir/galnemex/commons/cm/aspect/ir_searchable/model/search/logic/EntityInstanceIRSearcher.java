/*
 * Keeps entity instances and entity types in step with a single Elasticsearch data index, whose
 * name is read from the "elasticSearch.dataIndexName" property. addEntity, the key-based
 * deleteEntity, initEntityType and deleteEntityType first call initIndexIfNeeded. That method
 * records success in a static flag shared by every instance, so later calls skip the existence
 * check. Documents and mappings are built by the document and mapping builders and stored with the
 * entity type key as document type and the uid as id. reConstructSearchIndex drops the index,
 * clears that flag, recreates the index and marks every type dirty.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.dao.ElasticSearchDAO;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.elasticsearch.util.ElasticSearchIndexStatus;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.logic.IRSearchEntityTypeMappingStatusManager;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.dao.EntityInstanceDAO_IRSearchRelated;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util.ElasticSearchIndexUtils;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util.EntityInstanceSearchDocumentBuilder;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.util.EntityTypeSearchMappingBuilder;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.indices.IndexAlreadyExistsException;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityInstanceIRSearcher {

  /**
   * These autowired collaborators are set only when the object comes from the Spring context; with
   * a plain new they stay null and the instance methods that use them fail.
   */
  @Autowired
  EntityInstanceDAO_IRSearchRelated entityInstanceDAO_IRSearchRelated_instance;

  @Autowired
  IRSearchEntityTypeMappingStatusManager iRSearchEntityTypeMappingStatusManager_instance;

  @Autowired
  ElasticSearchDAO elasticsearchDAO_instance;

  private static Logger logger = Logger.getLogger(EntityInstanceIRSearcher.class);

  /**
   * Read once when the class is loaded, so ApplicationContextProvider must already serve the
   * property by then; later changes to it are not seen.
   */
  private static String indexName = ApplicationContextProvider.getProperty("elasticSearch.dataIndexName");

  public static final String BOOST_TYPE_PARAM_CONSTANT = "searchBoost";

  // State
  private static boolean isIndexCreated = false;

  public static String getIndexName() {
    return indexName;
  }

  public ElasticSearchIndexStatus getIndexStatus() throws ElasticsearchException, IOException {
    return elasticsearchDAO_instance.getStatus(indexName);
  }

  /**
   * Reads from the fixed data index, with entityTypeKey as the document type and uid as the id,
   * and returns the stored source as a map.
   */
  public Map<String, Object> getDocumentById(String entityTypeKey, String uid) throws ElasticsearchException {
    GetResponse resp = elasticsearchDAO_instance.getDocumentById(indexName, entityTypeKey, uid);
    return resp.getSourceAsMap();
  }

  /**
   * Reduces the DAO's cluster status to its boolean flag; DAO exceptions propagate here, unlike in
   * isElasticSearchServerOK.
   */
  public boolean getClusterState() {
    return elasticsearchDAO_instance.getClusterStatus().isStatus();
  }

  public ObjectNode getStatus() throws ElasticsearchException, IOException {
    return elasticsearchDAO_instance.getStatus();
  }

  // **** visible to outside the package
  public boolean deleteEntity(EntityInstance entityInstance) throws ElasticsearchException {
    // Unlike the key-based overload, this does not call initIndexIfNeeded first; it returns the
    // DAO's result for the delete.
    String type = entityInstance.getEntityTypeKey();
    String uid = entityInstance.getUid();
    return elasticsearchDAO_instance.deleteDocumentWithId(indexName, type, uid);
  }


  // **** visible to outside the package
  public boolean doesDocumentExist(EntityInstance entityInstance) {
    String type = entityInstance.getEntityTypeKey();
    String uid = entityInstance.getUid();
    return elasticsearchDAO_instance.getDocumentById(indexName, type, uid).isExists();
  }

  // **** visible to outside the package
  public void deleteEntity(String entityKey, String entityInstanceUID) throws ElasticsearchException {
    // Ensures the index exists before deleting; the DAO's boolean result is discarded here.
    initIndexIfNeeded();
    elasticsearchDAO_instance.deleteDocumentWithId(indexName, entityKey, entityInstanceUID);
  }

  // **** visible to outside the package
  public IndexResponse addEntity(EntityInstance entityInstance) {

    // Init Index if needed
    initIndexIfNeeded();

    // Insert Document
    Map<String, Object> entity = EntityInstanceSearchDocumentBuilder.buildSearchDocument(entityInstance);
    // The uid is the document id and the entity type key is the type, so adding the same instance
    // again targets the same document.
    return elasticsearchDAO_instance.addDocument(indexName, entityInstance.getEntityTypeKey(),
        entityInstance.getUid(), entity);
  }

  /**
   * Catches any Throwable, Errors included, logs it at info level and answers false, so callers
   * get a plain yes/no probe.
   */
  public boolean isElasticSearchServerOK() {
    try {
      return getClusterState();
    } catch (Throwable e) {
      logger.info("Error in getting elasticSearch Status", e);
      return false;
    }
  }

  // ***** Init / ReInit
  private void initIndexIfNeeded() {
    // After one successful pass the flag stays true for every instance, so the existence check and
    // creation are skipped until deleteSearchIndex clears it.
    if (!isIndexCreated) {
      try {
        if (!elasticsearchDAO_instance.isIndexExist(indexName)) {
          elasticsearchDAO_instance.createIndex(indexName, ElasticSearchIndexUtils.buildSearchIndexSetting());
        }
        isIndexCreated = true;
      } catch (IndexAlreadyExistsException e) {
        isIndexCreated = true;
        logger.debug("try to reInit index");
      } catch (Exception e) {
        // The flag stays false, so the next write tries again; the error is only logged, and the
        // caller's DAO call still runs.
        isIndexCreated = false;
        logger.error("Error in creating search index", e);
      }
    }
  }

  // **** visible to the outside package
  public void initEntityType(EntityType entityType) {
    // Init Index if needed
    initIndexIfNeeded();

    // Put Mapping
    Map<String, Object> mapping = EntityTypeSearchMappingBuilder.buildEntityTypeMapping(entityType);
    // The mapping is stored under the entity type key, the same value addEntity uses as the
    // document type.
    elasticsearchDAO_instance.putMapping(indexName, entityType.getKey(), mapping);
  }

  // **** visible to the outside package
  public void deleteEntityType(EntityType entityType) throws ElasticsearchException {
    initIndexIfNeeded();
    elasticsearchDAO_instance.deleteType(indexName, entityType.getKey());
  }

  // ************* Private methods
  // **** Index
  private void deleteSearchIndex() throws Exception {
    // The flag is cleared only after deleteIndex returns; if the delete throws, the flag keeps its
    // old value.
    elasticsearchDAO_instance.deleteIndex(indexName);
    isIndexCreated = false;
  }

  // **** visible to the outside package
  public void refresh() throws ElasticsearchException, IOException {
    elasticsearchDAO_instance.refresh();
  }

  public long getTotalIndexedDocuments(String entityTypeKey) throws ElasticsearchException, IOException {
    // Refreshes first, so documents written since the last refresh are included in the count.
    refresh();
    return elasticsearchDAO_instance.getTotalIndexedDocuments(indexName, entityTypeKey);
  }

  public void reConstructSearchIndex() throws Exception {
    logger.info("Try to reConstruct search index");
    // A failed delete is logged and swallowed, so the rebuild still goes on to recreate the index
    // and mark the types dirty.
    try {
      // Delete Index
      deleteSearchIndex();
      logger.info("Elastic search index deleted successfully");
    } catch (Exception e) {
      logger.error("Exception occured while try to delete elastic search index ", e);
    }

    // Recreate index and mark all EntityInstances dirty so they get indexed again
    initIndexIfNeeded();
    // Each type from EntityTypeMgr gets two marks: all its instances get SearchState.DIRTY, and
    // its mapping status is flagged dirty by key.
    for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
      logger.info("Set all entityInstances in type " + entityType.getKey() + " search state DIRTY");
      entityInstanceDAO_IRSearchRelated_instance.setAllEntityInstancesSearchState(entityType, SearchState.DIRTY);
      iRSearchEntityTypeMappingStatusManager_instance.setEntityTypeDirtyState(entityType.getKey(), true);
    }
  }


}
