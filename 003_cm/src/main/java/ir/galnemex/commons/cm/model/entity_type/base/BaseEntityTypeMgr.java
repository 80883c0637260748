/*
 * Base manager for EntityType that runs each by-key, by-name and by-template lookup in a read
 * transaction and delegates it to EntityTypeDAO.
 */
package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityMgr;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.spring.tx.ReadTransactional;

public abstract class BaseEntityTypeMgr extends BaseAbstractEntityMgr<EntityType, Long> {

	// =========================================================================
	// |||||||||||||||||||||| DO NOT MODIFY THIS SECTION ||||||||||||||||||||||
	// =========================================================================

	private EntityTypeDAO entityTypeDAO = EntityTypeDAO.getInstance();

	@Override
	protected EntityTypeDAO getDAO() {
		return this.entityTypeDAO;
	}

	protected BaseEntityTypeMgr() {
	}

	public static EntityTypeMgr getInstance() {
		// Returns the EntityTypeMgr bean from the initialized Spring context, looked up on each
		// call.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityTypeMgr.class);
	}

	// -----------------------------------------------------------------------

	// By key

	@ReadTransactional
	public EntityType getByKey(String key) {
		return getDAO().getByKey(key);
	}

	// By name

	@ReadTransactional
	public EntityType getByName(String name) {
		return getDAO().getByName(name);
	}

	// By docxExportTemplate

	@ReadTransactional
	public EntityType getByDocxExportTemplate(String docxExportTemplate) {
		return getDAO().getByDocxExportTemplate(docxExportTemplate);
	}

}
