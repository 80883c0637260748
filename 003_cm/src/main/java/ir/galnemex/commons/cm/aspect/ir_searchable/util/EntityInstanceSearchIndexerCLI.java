package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.context.ExecutionType;

import org.springframework.context.ApplicationContext;

/**
 * Runs the indexer loop of {@link IndexerThread} on the calling thread, in an application context
 * of execution type cli built from the program's classpath:applicationContext.xml.
 */
public class EntityInstanceSearchIndexerCLI {
    public static boolean applicationContextInitialized = false;

    /**
     * Blocks indefinitely, because IndexerThread.run loops with no exit.
     */
    public static void main(String[] args) {
        System.setProperty(ExecutionType.EXECUTION_TYPE, ExecutionType.EXECUTION_TYPE__CLI);
        ApplicationContext context = ApplicationContextProvider.getApplicationContext(
                "classpath:applicationContext.xml", new ApplicationContextInitializer_Config());
        IndexerThread indexerThread = context.getAutowireCapableBeanFactory().createBean(IndexerThread.class);
        indexerThread.run();
    }

}
