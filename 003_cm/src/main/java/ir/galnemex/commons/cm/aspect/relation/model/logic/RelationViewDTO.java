/*
 * Builds a view of a relation as seen from one entity: the relation uid plus the data of the
 * entity at the other end. The constructor compares the given instance's uid with the relation's
 * source and destination uids to choose which end to load, and loads that end even if it is
 * deleted.
 */
package ir.galnemex.commons.cm.aspect.relation.model.logic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.relation.model.Relation;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.dao.EntityInstanceDAO;
import ir.galnemex.commons.cm.model.entity_type.EntityType;
import ir.galnemex.commons.cm.model.entity_type.logic.EntityTypeMgr;

public class RelationViewDTO {

	private String relationUid;
	private JsonNode entityData;

	@JsonProperty("relationUid")
	public String getRelationUid() {
		return relationUid;
	}

	public void setRelationUid(String uid) {
		this.relationUid = uid;
	}

	@JsonProperty
	public JsonNode getEntityData() {
		return entityData;
	}

	/**
	 * If the instance is neither the source nor the destination, entityData stays null. Any
	 * exception while loading the other end, including a missing entity, is swallowed and also
	 * leaves entityData null. The destination type lookup sits outside both try blocks.
	 */
	public RelationViewDTO(EntityInstance entityInstance, Relation relation) {

		String entityInstanceUid = entityInstance.getUid();
		this.relationUid = relation.getUid();
		EntityType entityType = EntityTypeMgr.getInstance().getByKey(relation.getDestEntityType());

		if (entityInstanceUid.equals(relation.getSourceEntityUid())) {
			try {
				entityData = getEntityInstance(entityType, relation.getDestEntityUid(), true).getData();
			} catch (Exception e) {

			}
		} else if (entityInstanceUid.equals(relation.getDestEntityUid())) {
			try {
				EntityType sourceEntityType = EntityTypeMgr.getInstance().getByKey(relation.getSourceEntityType());
				entityData = getEntityInstance(sourceEntityType, relation.getSourceEntityUid(), true).getData();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The boolean is passed as the DAO's access-to-deleted flag, and both callers pass true.
	 */
	private EntityInstance getEntityInstance(EntityType entityType, String uid, boolean hasAccessToDeletedEntities) {
		return EntityInstanceDAO.getInstance().getByUid(entityType, uid, hasAccessToDeletedEntities);
	}

}
