package ir.galnemex.commons.cm.aspect.ir_searchable.util;

/**
 * Runs the indexer loop of {@link IndexerThread} on the calling thread.
 */
public class EntityInstanceSearchIndexerCLI {
    public static boolean applicationContextInitialized = false;

    /**
     * Blocks indefinitely, because IndexerThread.run loops with no exit.
     */
    public static void main(String[] args) {
        IndexerThread indexerThread = new IndexerThread();
        indexerThread.run();
    }

}
