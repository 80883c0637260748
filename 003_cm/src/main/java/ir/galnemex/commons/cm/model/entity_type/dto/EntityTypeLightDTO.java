/*
 * Wraps an EntityType as a JSON-facing DTO. loadFrom stores the entity, and the annotated getters
 * read key, external id, name, parent key and snapshot count from it each time they are called.
 * saveTo copies key, name and parent from that stored entity onto a target EntityType, resolving
 * the parent key through EntityTypeMgr. loadFrom must run before any getter or saveTo, because
 * they all dereference the stored entity.
 */
package ir.galnemex.commons.cm.model.entity_type.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import ir.galnemex.commons.api.dto.AbstractFullDTO;
import ir.galnemex.commons.api.entity_modifier.BadDtoEntityModificationException;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

public class EntityTypeLightDTO extends AbstractFullDTO<EntityType> {

	/**
	 * Set only by loadFrom; both the serialized getters and saveTo read from it.
	 */
	private EntityType entityType;

	@JsonProperty
	public String getKey() {
		return entityType.getKey();
	}

	@JsonProperty
	public String getExtuid() {
		return entityType.getExtuid();
	}

	@JsonProperty
	public String getName() {
		return entityType.getName();
	}

	@JsonProperty
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getParentEntityTypeKey() {
		if (entityType.getParentEntityType() != null) {
			return entityType.getParentEntityType().getKey();
		} else {
			return null;
		}
	}

	@JsonProperty
	public int getSnapshotsCount() {
		// Counts the snapshot list held by the entity, so each add or update through EntityTypeMgr
		// raises it by one.
		return entityType.getSnapshots().size();
	}

	public String getUid() {
		return getExtuid();
	}

	@Override
	public void saveTo(EntityType obj) throws BadDtoEntityModificationException {
		obj.setKey(getKey());
		obj.setName(getName());
		// A null parent key leaves the EntityType without a parent; otherwise a parent with
		// that key must exist.
		String parentKey = getParentEntityTypeKey();
		// The lookup goes through the manager's key cache, so repeated saves with the same parent
		// key do not each reach the DAO.
		EntityType parentEntityType = parentKey == null ? null : EntityTypeMgr.getInstance().getByKey(parentKey);
		if (parentKey != null && parentEntityType == null)
			throw new BadDtoEntityModificationException(
					"Parent EntityType with key \"" + getParentEntityTypeKey() + "\" not found.");
		obj.setParentEntityType(parentEntityType);
	}

	@Override
	public void loadFrom(EntityType entityType) {
		this.entityType = entityType;
	}

}
