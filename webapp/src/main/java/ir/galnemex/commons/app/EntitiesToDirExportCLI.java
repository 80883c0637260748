package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.model.entity_instance.export.EntitiesToDirExporter;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.context.ExecutionType;

import java.io.File;

/**
 * Writes the instances of one entity type to a folder with EntitiesToDirExporter, in an application
 * context of execution type cli built from the program's classpath:applicationContext.xml.
 * Arguments: the entity type's key, the output folder.
 */
public class EntitiesToDirExportCLI {

	public static void main(String[] args) throws Exception {
		System.setProperty(ExecutionType.EXECUTION_TYPE, ExecutionType.EXECUTION_TYPE__CLI);
		ApplicationContextProvider.getApplicationContext("classpath:applicationContext.xml",
				new ApplicationContextInitializer_Config());
		// The context's scheduler threads keep the JVM alive until it is closed.
		try {
			EntitiesToDirExporter.getInstance().exportAllEntities(EntityTypeMgr.getInstance().getExistingByKey(args[0]),
					new File(args[1]));
		} finally {
			ApplicationContextProvider.destroyTheApplicationContext();
		}
	}
}
