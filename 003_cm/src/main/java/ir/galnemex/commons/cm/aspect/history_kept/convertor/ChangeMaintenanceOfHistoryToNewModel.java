/*
 * Migrates stored history for each entity type that carries the historyKept aspect. Each
 * instance's history property is read through Aspect_HistoryKept and handed to
 * EntityInstanceMgr_HistoryKeptRelated, and the property is then removed from the instance. Both
 * beans are fetched from the initialized application context before any work starts, so the
 * context must be ready before init is called. The connection is used only to list the entity
 * types.
 */
package ir.galnemex.commons.cm.aspect.history_kept.convertor;

import ir.galnemex.commons.cm.aspect.history_kept.Aspect_HistoryKept;
import ir.galnemex.commons.cm.aspect.history_kept.model.EntityInstanceDiff;
import ir.galnemex.commons.cm.aspect.history_kept.model.logic.EntityInstanceMgr_HistoryKeptRelated;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO_JDBC;
import ir.galnemex.commons.cm.util.entity_iteration.EntityInstanceIterationUtils;
import ir.galnemex.commons.cm.util.entity_iteration.EntityProcessor;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

import java.sql.Connection;
import java.util.List;

public class ChangeMaintenanceOfHistoryToNewModel {
	
	public static void init(Connection conn)throws Exception{
		Aspect_HistoryKept aspect_HistoryKept = ApplicationContextProvider.getInitializedApplicationContext().getBean(Aspect_HistoryKept.class);
		EntityInstanceMgr_HistoryKeptRelated entityInstanceMgr_HistoryKeptRelated = ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityInstanceMgr_HistoryKeptRelated.class);
		
		System.out.println("\nchange maintenance of history to new model started ...\n");
		List<EntityType> list = EntityTypeDAO_JDBC.getInstance().list(conn);
		for(EntityType entityType: list){
			// Types without the aspect are logged and left untouched, so running this on a mixed
			// set of types is expected.
			if(!entityType.hasAspect("historyKept")) {
				System.out.println("EntityType "+entityType.getKey()+" dont have aspect HistoryKept, SKIPPED.....");
				continue;
			}

			// A new processor is created for each entity type, so the progress counter restarts at
			// zero for every type.
			EntityInstanceIterationUtils.iterateOverEntityType(new EntityProcessor() {
				long count = 0;

				@Override
				public EntityInstance process(EntityInstance entityInstance) throws Exception {
					count++;
					// Instances that lack the history property are logged and returned unchanged,
					// so one bad instance does not stop the migration.
					if(!entityInstance.has(aspect_HistoryKept.getPropertyName())) {
						System.out.println("Bad entityInstance history: "+entityType+" have aspect historyKept but "+entityInstance+" is empty");
						return entityInstance;
					}
					
					List<EntityInstanceDiff> historyOf = aspect_HistoryKept.getHistoryOf(entityInstance.getPropertyInstance(aspect_HistoryKept.getPropertyName()));
					// When getHistoryOf returns null, the old history property is kept on the
					// instance.
					if(historyOf!=null) {
						entityInstanceMgr_HistoryKeptRelated.setHistoryFor(entityInstance, historyOf);
						// The property is removed only after setHistoryFor returns, so if that
						// call throws, the instance still holds its old history.
						entityInstance.remove(aspect_HistoryKept.getPropertyName());
					}
					
					// Progress is printed every 100 instances, for example at counts 100, 200 and
					// 300.
					if (count % 100 == 0)
						System.out.println(count + " number of data finished processing");
					return entityInstance;
				}
			}, entityType, true);
		}
		System.out.println("\nchange maintenance of history to new model finished\n");
	}

}
