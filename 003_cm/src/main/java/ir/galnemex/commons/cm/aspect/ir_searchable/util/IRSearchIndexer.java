/*
 * Pushes entity instances of ir_searchable types into the Elasticsearch index, driven by a
 * per-instance search state. run checks the server and either performs one indexing pass or sleeps
 * for a time that grows linearly with consecutive failures. A pass first resets leftover INDEXING
 * and INDEXING_FAILED instances to DIRTY, once per process. Then, for each ir_searchable type, it
 * rebuilds the mapping if flagged and claims DIRTY instances one at a time, moving each to
 * INDEXING and then to INDEXED or INDEXING_FAILED. Listeners from the application context hear
 * each outcome, and static fields keep the reset flag, failure count and sleep time across
 * instances.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.IRSearchData;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.entity_type_mapping.logic.IRSearchEntityTypeMappingStatusManager;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.dao.EntityInstanceDAO_IRSearchRelated;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.EntityInstanceIRSearcher;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.WriteTransactional;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.mapper.MergeMappingException;
import org.springframework.beans.factory.annotation.Autowired;

public class IRSearchIndexer implements Runnable {
    @Autowired
    private IRSearchEntityTypeMappingStatusManager iRSearchEntityTypeMappingStatusManager_instance;

    @Autowired
    private EntityInstanceDAO_IRSearchRelated entityInstanceDAO_IRSearchRelated_instance;

    /**
     * Injected apart from the field above; this one serves the bulk state changes that span a
     * whole entity type.
     */
    @Autowired
    private EntityInstanceDAO_IRSearchRelated entityInstanceDAO_IRSearchRelated;

    @Autowired
    private EntityInstanceIRSearcher entityInstanceIRSearcher_instance;

    /**
     * Static, so the reset runs for the first pass of any instance in the process and then stops.
     * If the reset throws partway, the flag stays true and the reset is retried on the next pass.
     */
    private static boolean resetPendingStateEntityInstances = true;

    private static final String REPEAT_INTERVAL_PROPERTY_NAME = "irSearch.indexer.sleepOnFailTime";

    private static Logger logger = Logger.getLogger(IRSearchIndexer.class);

    private static Collection<IRSearchEventListener> customSearchEventListeners = null;

    /**
     * The listener collection is looked up once and cached, so listener beans that appear in the
     * context afterwards are not notified.
     */
    private static Collection<IRSearchEventListener> getEventListeners() {
        if (customSearchEventListeners == null) {
            customSearchEventListeners = ApplicationContextProvider.getInitializedApplicationContext()
                    .getBeansOfType(IRSearchEventListener.class).values();
        }
        return customSearchEventListeners;
    }

    public void addDirtyEntityInstancesToSearchIndex() {
        if (resetPendingStateEntityInstances) {
            logger.info("Start changing state of all entityInstances from indexing, failed to dirty...");
            for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
                if (entityType.hasAspect("ir_searchable")) {
                    entityInstanceDAO_IRSearchRelated.changeAllEntityInstancesSearchState(entityType,
                            SearchState.INDEXING, SearchState.DIRTY);
                    entityInstanceDAO_IRSearchRelated.changeAllEntityInstancesSearchState(entityType,
                            SearchState.INDEXING_FAILED, SearchState.DIRTY);
                }
            }
            resetPendingStateEntityInstances = false;
        }

        // Types are handled one after another, and each type's loop runs until no DIRTY instance
        // is left. A type that keeps getting new dirty instances therefore delays the types after
        // it.
        for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
            if (entityType.hasAspect("ir_searchable")) {
                indexAllEntitiesInEntityType(entityType);
            }
        }
    }

    private void indexAllEntitiesInEntityType(EntityType entityType) {
        initMappingIfNeeded(entityType);
        while (true) {
            // Takes one DIRTY instance of this type and switches it to INDEXING. A null result
            // means none are left and the loop ends.
            EntityInstance dirtyEntityInstance = entityInstanceDAO_IRSearchRelated_instance
                    .getAndModifyOneEntityInstanceBySearchState(entityType, SearchState.DIRTY, SearchState.INDEXING,
                            true);
            if (dirtyEntityInstance == null) {
                return;
            }
            // Each instance gets its own session, closed after indexing. If indexing throws
            // anything other than ElasticsearchException, the instance stays INDEXING until the
            // next restart reset.
            BaseAbstractEntityDAO.touchSession();
            try {
                reIndexSingleEntityInstance(entityType, dirtyEntityInstance);
            } finally {
                BaseAbstractEntityDAO.closeCurrentThreadSessions();
            }
        }
    }

    /**
     * Runs only while the type's mapping is flagged dirty. It deletes the type from the index and
     * initialises it again. On a MergeMappingException it rebuilds the whole search index and then
     * initialises the type a second time. Any other exception propagates with the flag still set,
     * so the rebuild is retried on a later pass.
     */
    private void initMappingIfNeeded(EntityType entityType) {
        if (iRSearchEntityTypeMappingStatusManager_instance.isMappingDirty(entityType)) {
            logger.info("Entity type( " + entityType.getKey() + ") need to rebuild mapping, setting all instances dirty");
            entityInstanceIRSearcher_instance.deleteEntityType(entityType);
            boolean errorOccured = false;
            try {
                entityInstanceIRSearcher_instance.initEntityType(entityType);
            } catch (MergeMappingException e) {
                errorOccured = true;
                logger.error("MergeMappingException occured, need to reIndex all data", e);
                try {
                    entityInstanceIRSearcher_instance.reConstructSearchIndex();
                } catch (Exception e1) {
                    logger.error("Bad error in reIndexing data...", e1);
                }
            }
            if (errorOccured) {
                // This second init is not guarded. If it throws, the steps below are skipped and
                // the flag stays dirty.
                entityInstanceIRSearcher_instance.initEntityType(entityType);
            }
            // Every instance of the type is marked DIRTY so the claim loop reindexes all of them
            // against the new mapping.
            entityInstanceDAO_IRSearchRelated.setAllEntityInstancesSearchState(entityType, SearchState.DIRTY);
            // The flag is cleared last, so any failure above leaves it set for another attempt.
            iRSearchEntityTypeMappingStatusManager_instance.setEntityTypeDirtyState(entityType.getKey(), false);
        }
    }

    /**
     * Manual reindex path for a single instance, run in a write transaction. Unlike the claim
     * loop, it does not move the instance to INDEXING first and opens no session of its own.
     */
    @WriteTransactional
    public void reIndexEntityInstance(EntityType entityType, EntityInstance entityInstance) {
        logger.debug("Try to manually reIndex entityInstance( uid:" + entityInstance.getExtuid() + ", entityType: "
                + entityType.getKey() + ")");
        initMappingIfNeeded(entityType);
        reIndexSingleEntityInstance(entityType, entityInstance);
    }

    /**
     * Updates by deleting and re-adding rather than in place, and the existence check decides
     * whether listeners get an edit or an add event. Only ElasticsearchException is caught.
     */
    private void reIndexSingleEntityInstance(EntityType entityType, EntityInstance dirtyEntityInstance) {
        logger.debug("Try to add or update dirty entityInstance(uid: " + dirtyEntityInstance.getExtuid()
                + ", entityType: " + entityType.getKey() + ")");
        try {
            boolean isFound = entityInstanceIRSearcher_instance.doesDocumentExist(dirtyEntityInstance);
            if (isFound) {
                logger.debug("EntityInstance( uid:" + dirtyEntityInstance.getExtuid() + ", entityType: "
                        + entityType.getKey() + ") exist in index, Try to delete it first.");
                entityInstanceIRSearcher_instance.deleteEntity(dirtyEntityInstance);
            }
            entityInstanceIRSearcher_instance.addEntity(dirtyEntityInstance);
            // The INDEXED state is stamped with the current epoch milliseconds.
            entityInstanceDAO_IRSearchRelated_instance.setEntityInstanceSearchData(dirtyEntityInstance,
                    new IRSearchData(SearchState.INDEXED, new Date().getTime()));
            if (isFound) {
                for (IRSearchEventListener listener : getEventListeners()) {
                    listener.onAfterSuccessfulEdit(dirtyEntityInstance);
                }
            } else {
                for (IRSearchEventListener listener : getEventListeners()) {
                    listener.onAfterSuccessfulAdd(dirtyEntityInstance);
                }
            }
            logger.debug("EntityInstance(uid: " + dirtyEntityInstance.getExtuid() + ", entityType: "
                    + entityType.getKey() + ") successfully added to elastic search index.");
        } catch (ElasticsearchException e) {
            logger.error("Error in adding EntityInstance( uid: " + dirtyEntityInstance.getExtuid() + ", entityType: "
                    + entityType.getKey() + ") to elasticsearch.", e);
            // On failure, listeners are notified before the state is written, while on success
            // they are notified after it.
            for (IRSearchEventListener listener : getEventListeners()) {
                listener.onAfterFailAddOrEdit(dirtyEntityInstance);
            }
            // The claim loop only takes DIRTY instances, so an INDEXING_FAILED instance is not
            // retried by later passes in this process. Only the one-time reset turns it back to
            // DIRTY.
            entityInstanceDAO_IRSearchRelated_instance.setEntityInstanceSearchData(dirtyEntityInstance,
                    new IRSearchData(SearchState.INDEXING_FAILED));
        }
    }

    /**
     * Count of consecutive failed runs, shared by all instances. It resets to 0 whenever the
     * server check succeeds.
     */
    private static int failTime = 0;
    /**
     * Read from config once and cached, so later property changes are not seen.
     */
    private static Long SLEEP_TIME;

    /**
     * Base backoff unit in milliseconds.
     */
    private static final Long DEFAULT_SLEEP_TIME = 15000l;

    /**
     * Falls back to the default when the property is absent; a present value must parse with
     * Long.valueOf.
     */
    private Long getSleepTime() {
        if (SLEEP_TIME == null) {
            if (ApplicationContextProvider.hasProperty(REPEAT_INTERVAL_PROPERTY_NAME)) {
                String configSleepTime = ApplicationContextProvider.getProperty(REPEAT_INTERVAL_PROPERTY_NAME);
                SLEEP_TIME = Long.valueOf(configSleepTime);
            } else {
                SLEEP_TIME = DEFAULT_SLEEP_TIME;
            }
        }
        return SLEEP_TIME;
    }

    /**
     * Example with the 15000 ms default: three failing runs in a row sleep 15000, then 30000, then
     * 45000 ms, with no cap. A pass that throws right after a good server check sleeps 15000 ms,
     * because failTime was just reset to 0.
     */
    @Override
    public void run() {
        try {
            if (entityInstanceIRSearcher_instance.isElasticSearchServerOK()) {
                failTime = 0;
                logger.trace("===================== Start indexer =======================");
                addDirtyEntityInstancesToSearchIndex();
                logger.trace("===================== End indexer =======================");
            } else {
                logger.warn("Elastic search( host: " + ApplicationContextProvider.getProperty("elasticSearch.host")
                        + ", port: " + ApplicationContextProvider.getProperty("elasticSearch.port") + ", cluster: "
                        + ApplicationContextProvider.getProperty("elasticSearch.clusterName") + ") is down.");
                failTime++;
                logger.error("IRSearchIndexer sleep " + (failTime * getSleepTime()) + " extra milliseconds.");
                Thread.sleep(failTime * getSleepTime());
            }
        } catch (Throwable e) {
            // An interrupt restores the thread's interrupt flag and returns without counting a
            // failure.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return;
            }
            failTime++;
            logger.error("Error in indexer: ", e);
            logger.error("IRSearchIndexer sleep " + (failTime * getSleepTime()) + " extra milliseconds.");
            try {
                Thread.sleep(failTime * getSleepTime());
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
