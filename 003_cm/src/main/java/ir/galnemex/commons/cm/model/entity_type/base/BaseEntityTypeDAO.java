/*
 * Base DAO for EntityType with a Long id. It adds lookups by key, name and docx export template,
 * each passing the matching property-name constant to the inherited getByUniqueProp.
 */
package ir.galnemex.commons.cm.model.entity_type.base;

import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.dao.EntityTypeDAO;
import ir.galnemex.commons.persistence.base.BaseAbstractEntityDAO;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;

public abstract class BaseEntityTypeDAO extends BaseAbstractEntityDAO<EntityType, Long> {

	// =========================================================================
	// |||||||||||||||||||||| DO NOT MODIFY THIS SECTION ||||||||||||||||||||||
	// =========================================================================

	public static EntityTypeDAO getInstance() {
		// Fetches the EntityTypeDAO bean from the initialized Spring context on every call.
		return ApplicationContextProvider.getInitializedApplicationContext().getBean(EntityTypeDAO.class);
	}

	public Class<EntityType> getReferenceClass() {
		return EntityType.class;
	}

	@Override
	public Long getId(EntityType entityType) {
		// The primitive long id is boxed to Long for the generic DAO.
		return entityType.getId();
	}

	// -----------------------------------------------------------------------

	// By key

	public EntityType getByKey(String key) {
		return getByUniqueProp(BaseEntityType.PROP_KEY, key);
	}

	// By name

	public EntityType getByName(String name) {
		return getByUniqueProp(BaseEntityType.PROP_NAME, name);
	}

	// By docxExportTemplate

	public EntityType getByDocxExportTemplate(String docxExportTemplate) {
		return getByUniqueProp(BaseEntityType.PROP_DOCX_EXPORT_TEMPLATE, docxExportTemplate);
	}

}
