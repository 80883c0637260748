/*
 * When the bean is constructed, it reads whether the indexer is enabled, which defaults to off. If
 * enabled, it schedules IRSearchIndexer on the irSearchThreadPoolTaskScheduler with a fixed delay
 * between the end of one run and the start of the next. Because the delay is fixed, any backoff
 * sleep inside IRSearchIndexer.run lengthens the gap between runs.
 */
package ir.galnemex.commons.cm.aspect.ir_searchable.util;

import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class IRSearchIndexerScheduler {
    private static Logger logger = Logger.getLogger(IRSearchIndexerScheduler.class);

    @Autowired
    @Qualifier("irSearchThreadPoolTaskScheduler")
    ThreadPoolTaskScheduler threadPoolTaskScheduler;

    @Autowired
    IRSearchIndexer indexer;

    /**
     * 1000 * 60 = 60000 ms, one minute between runs.
     */
    private static final Long DEFAULT_REPEAT_INTERVAL = 1000 * 60l;

    private static final Boolean DEFAULT_INDEXER_ENABLE = false;

    private static final String REPEAT_INTERVAL_PROPERTY_NAME = "irSearch.indexer.repeatInterval";

    private static final String ENABLE_PROPERTY_NAME = "irSearch.indexer.enable";

    @PostConstruct
    public void start() {
        Boolean enable;
        // The presence check only picks which source is used and logged; both branches end with a
        // Boolean.
        if (ApplicationContextProvider.hasProperty(ENABLE_PROPERTY_NAME)) {
            enable = ApplicationContextProvider.getPropertyAsBoolean(ENABLE_PROPERTY_NAME, DEFAULT_INDEXER_ENABLE);
            logger.info("IRSearch indexer enable state loaded from config file, value is: " + enable);
        } else {
            enable = DEFAULT_INDEXER_ENABLE;
            logger.info("IRSearch indexer enable don't exist in config file,using default value: " + enable);
        }
        if (enable) {

            Long indexerRepeatInterval;
            if (ApplicationContextProvider.hasProperty(REPEAT_INTERVAL_PROPERTY_NAME)) {
                indexerRepeatInterval = ApplicationContextProvider
                        .getPropertyAsLongExpression(REPEAT_INTERVAL_PROPERTY_NAME);
                logger.info("IRSearch indexer repeat interval loaded from config file, value is: "
                        + indexerRepeatInterval + "ms");

            } else {
                indexerRepeatInterval = DEFAULT_REPEAT_INTERVAL;
                logger.info("IRSearch indexer repeat interval not available in config file, using default value: "
                        + indexerRepeatInterval + "ms");
            }

            // No initial delay is given, so the first run can start right away.
            threadPoolTaskScheduler.scheduleWithFixedDelay(indexer, indexerRepeatInterval);
        }
    }
}
