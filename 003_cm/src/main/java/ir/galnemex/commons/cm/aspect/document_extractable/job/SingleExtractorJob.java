/*
 * Quartz job that, each time it fires, asks the DocumentExtractorUtils bean to run
 * extractDirtyEntities. Because it implements StatefulJob, Quartz does not run two executions of
 * the same job detail at once.
 */
package ir.galnemex.commons.cm.aspect.document_extractable.job;

import ir.galnemex.commons.cm.aspect.document_extractable.util.DocumentExtractorUtils;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SingleExtractorJob extends QuartzJobBean implements StatefulJob {
	/**
	 * This is resolved once, when the class is loaded, so the Spring application context must
	 * already be initialized by the time Quartz first loads this job.
	 */
	private static DocumentExtractorUtils DocumentExtractorUtils_instance = ApplicationContextProvider
			.getInitializedApplicationContext().getBean(DocumentExtractorUtils.class);

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		DocumentExtractorUtils_instance.extractDirtyEntities();
	}
}
