/*
 * Names a graph node by entity type key and uid. getData, which is also a JSON property, looks up
 * the matching entity through the instance manager for that type. It makes the lookup again on
 * every call, so serialising many vertices means many lookups.
 */
package ir.galnemex.commons.cm.graph.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgr;
import ir.galnemex.commons.cm.model.entity_instance.logic.EntityInstanceMgrProvider;
import ir.galnemex.commons.cm.model.entity_type.EntityTypeNotFoundException;
import ir.galnemex.commons.model.EntityObjectNotFoundException;
import ir.galnemex.commons.model.auth.AccessDeniedException;

import org.apache.log4j.Logger;

public class Vertex {

	private static final transient Logger logger = Logger.getLogger(Vertex.class);

	@JsonProperty
	private String entityTypeKey;
	@JsonProperty
	private String uid;

	public Vertex(String entityTypeKey, String uid) {
		this.entityTypeKey = entityTypeKey;
		this.uid = uid;
	}

	public Vertex() {
	}

	public String getEntityTypeKey() {
		return entityTypeKey;
	}

	public void setEntityTypeKey(String entityTypeKey) {
		this.entityTypeKey = entityTypeKey;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "Vertex [entityTypeKey=" + entityTypeKey + ", uid=" + uid + "]";
	}

	@JsonProperty
	public JsonNode getData() {
		// Uses the "ultraLight" mode with false as the last flag. If the entity is missing, cannot
		// be accessed, or its type is unknown, a warning is logged and null is returned, so the
		// vertex still serialises, with null data.
		try {
			EntityInstance entityInstance = this.getEntityMgrBean(this.entityTypeKey).getByUid(this.uid, "ultraLight", false);
			return entityInstance.getData();
		} catch (EntityObjectNotFoundException | AccessDeniedException e) {
			logger.warn("A node was found in graphdb that doesn't exists in cm db or is not accessible by current user", e);
		} catch (EntityTypeNotFoundException e) {
			logger.warn("A node type was found in graphdb that doesn't exists in cm db. The type is : " + this.entityTypeKey, e);
		}
		return null;
	}

	/**
	 * A subclass can override this to supply the manager in another way.
	 */
	protected EntityInstanceMgr getEntityMgrBean(String entityTypeKey) throws EntityTypeNotFoundException {
		return EntityInstanceMgrProvider.getMgr(entityTypeKey);

	}

}
