/*
 * For each entity type that has the document_extractable aspect, claims ready instances one at a
 * time through the extract DAO, which also marks each one as extracting, and passes it to the
 * extractor manager. A successful call marks the instance EXTRACTED, and a true result also resets
 * its IR search data to DIRTY; any exception marks it EXTRACTING_FAILED. Spring injects the IR
 * search DAO, while the other collaborators are reached through static getInstance calls.
 */
package ir.galnemex.commons.cm.aspect.document_extractable.util;

import ir.galnemex.commons.cm.aspect.document_extractable.model.dao.EntityInstanceDAO_DocumentExtractRelated;
import ir.galnemex.commons.cm.aspect.document_extractable.model.logic.DocumentExtractorMgr;
import ir.galnemex.commons.cm.aspect.document_extractable.model.logic.ExtractState;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.IRSearchData;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.dao.EntityInstanceDAO_IRSearchRelated;
import ir.galnemex.commons.cm.aspect.ir_searchable.model.search.logic.SearchState;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A util for extracting the documents of entity instances that are ready for extraction.
 */
public class DocumentExtractorUtils {

	private static Logger logger = Logger.getLogger(DocumentExtractorUtils.class);

	@Autowired
	EntityInstanceDAO_IRSearchRelated entityInstanceDAO_IRSearchRelated_instance;

	public void extractDirtyEntities() {
		for (EntityType entityType : EntityTypeMgr.getInstance().list()) {
			// The loop stops only when the DAO returns no instance or the type lacks the aspect.
			// The aspect test sits inside the loop, so a type without it exits on the first pass.
			while (true) {
				if (true == entityType.hasAspect("document_extractable")) {

					EntityInstance dirtyEntityInstance = EntityInstanceDAO_DocumentExtractRelated
							.getInstance()
							.getOneReadyEntityInstanceAndSetStateExtracting(entityType);
					if (dirtyEntityInstance == null)
						break;
					boolean isExtracted = false;
					try {
						isExtracted = DocumentExtractorMgr.getInstance().extractEntity(
								dirtyEntityInstance);
						// EXTRACTED is recorded whenever extractEntity returns without throwing,
						// even when it returns false. Only the search-data reset depends on the
						// returned flag.
						EntityInstanceDAO_DocumentExtractRelated.getInstance()
								.setEntityInstanceExtractState(dirtyEntityInstance,
										ExtractState.EXTRACTED, true);
						if (isExtracted) {
							entityInstanceDAO_IRSearchRelated_instance
									.setEntityInstanceSearchData(dirtyEntityInstance,
											new IRSearchData(SearchState.DIRTY));
						}
					} catch (Exception e) {
						// The UID and type key are logged before the state change, so the failing
						// instance can be identified even if setting the state also fails.
						logger.error("Error in extracting Entity with UID:"
								+ dirtyEntityInstance.getUid() + " From entityType: "
								+ dirtyEntityInstance.getEntityTypeKey(), e);
						EntityInstanceDAO_DocumentExtractRelated.getInstance()
								.setEntityInstanceExtractState(dirtyEntityInstance,
										ExtractState.EXTRACTING_FAILED, true);
					}
				} else {
					break;
				}
			}
		}
	}
}
