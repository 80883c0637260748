/*
 * Runs indexing passes forever on the calling thread. While the Elasticsearch server check fails
 * it sleeps 120 s; otherwise it runs one IRSearchIndexer pass and then sleeps 10 s.
 * EntityInstanceSearchIndexerCLI uses it in place of the scheduled run.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.EntityInstanceIRSearcher;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class IndexerThread implements Runnable {

    protected static final int SLEEP_TIME = 10000;

    protected static final int SLEEP_TIME_ON_SERVER_DOWN = 120000;
    private static final transient Logger logger = Logger.getLogger(IndexerThread.class);

    @Autowired
    IRSearchIndexer IndexerUtils_instance;

    @Autowired
    EntityInstanceIRSearcher entityInstanceIRSearcher_instance;

    @Override
    public void run() {
        while (true) {
            if (!entityInstanceIRSearcher_instance.isElasticSearchServerOK()) {
                logger.error("Elastic Server is Down, Indexer thread sleep for " + String.valueOf(SLEEP_TIME_ON_SERVER_DOWN / 1000)
                        + " second");
                try {
                    Thread.sleep(SLEEP_TIME_ON_SERVER_DOWN);
                } catch (InterruptedException e) {
                    logger.error("Error in sleeping indexer thread", e);
                }
            } else {
                // Exceptions from the pass are not caught here and end run.
                IndexerUtils_instance.addDirtyEntityInstancesToSearchIndex();
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    logger.error("Error in sleeping indexer thread", e);
                }
            }
        }
    }
}
