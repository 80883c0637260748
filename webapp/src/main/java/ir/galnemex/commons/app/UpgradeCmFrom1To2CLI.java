package ir.galnemex.commons.app;

import ir.galnemex.commons.cm.core.upgrade.UpgradeCmFrom1To2;
import ir.galnemex.commons.spring.context.ApplicationContextInitializer_Config;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.context.ExecutionType;

/**
 * Brings the content-management data of a database in the first version's shape to the second
 * (UpgradeCmFrom1To2.executeAll), in an application context of execution type cli built from the
 * program's classpath:applicationContext.xml; the database and MongoDB are those of the settings.
 */
public class UpgradeCmFrom1To2CLI {

	public static void main(String[] args) {
		System.setProperty(ExecutionType.EXECUTION_TYPE, ExecutionType.EXECUTION_TYPE__CLI);
		ApplicationContextProvider.getApplicationContext("classpath:applicationContext.xml",
				new ApplicationContextInitializer_Config());
		// The context's scheduler threads keep the JVM alive until it is closed.
		try {
			new UpgradeCmFrom1To2().executeAll();
		} finally {
			ApplicationContextProvider.destroyTheApplicationContext();
		}
	}
}
