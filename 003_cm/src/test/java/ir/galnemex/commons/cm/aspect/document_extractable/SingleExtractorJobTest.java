/*
 * Checks that the Quartz job 'documentExtractorJob' from the CM Spring context takes an entity
 * instance whose document_extractable state is READY and marks it EXTRACTED. The test makes an
 * entity type with the document and document_extractable aspects and adds an instance. It then
 * starts the scheduler, fires the job by its key and polls the stored state until it changes or
 * time runs out.
 */
package ir.galnemex.commons.cm.aspect.document_extractable;

import static org.junit.Assert.assertEquals;

import ir.galnemex.commons.cm.CmTestSupport;
import ir.galnemex.commons.cm.aspect.document_extractable.model.logic.ExtractState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The text extraction job as cm-context.xml schedules it with Quartz. The host of these tests keeps no files, so
 * the instance has no documents: the job only moves it from READY to EXTRACTED.
 */
public class SingleExtractorJobTest extends CmTestSupport {

	@Test
	public void quartzJobTakesReadyInstances() throws Exception {
		EntityType et = EntityTypeMgr.getInstance().createNew();
		et.setKey("paper");
		et.setName("Paper");
		et.setRawJsonSchema("{\"properties\": {\"title\": {\"type\": \"string\"}},"
				+ " \"aspects\": {\"document\": {}, \"document_extractable\": {}}}");
		EntityTypeMgr.getInstance().add(et);
		EntityInstance ei = EntityInstanceMgrProvider.getMgr("paper").add(new EntityInstance(et,
				(ObjectNode) JacksonUtils.convertStringToJsonNode("{\"title\": \"p\"}")), false);
		// The READY state is already stored when the instance is added, before any job runs.
		assertEquals(ExtractState.READY.getValue(), state(et, ei.getUid()));

		Scheduler scheduler = ApplicationContextProvider.getInitializedApplicationContext().getBean(Scheduler.class);
		// The scheduler runs only inside this try and is put in standby afterwards; triggerJob
		// fires the job at once rather than waiting for its schedule.
		scheduler.start();
		try {
			scheduler.triggerJob(new JobKey("documentExtractorJob"));
			// Polls every 100 ms, up to 100 times (about 10 s), and stops as soon as EXTRACTED is
			// stored; a timeout shows up in the assertion after the loop.
			for (int i = 0; i < 100 && !ExtractState.EXTRACTED.getValue().equals(state(et, ei.getUid())); i++)
				Thread.sleep(100);
		} finally {
			scheduler.standby();
		}
		assertEquals(ExtractState.EXTRACTED.getValue(), state(et, ei.getUid()));
	}

	private static Integer state(EntityType et, String uid) {
		// Reads the stored instance through the DAO on each call, so every poll sees what the job
		// has written.
		return EntityInstanceDAO.getInstance().getByUid(et, uid, true).get("@document_extractable").asInt();
	}
}
