/*
 * Decides read, edit and delete access by comparing an entity's classifiable level with the
 * current user's secret level from the CM context. All three public checks go through one private
 * comparison. Read passes its caller's extent, while edit and delete pass "full". An entity with
 * no level set is open to every user. Neither incoming nor outgoing interceptors are supplied, so
 * this authorizer never alters entity data.
 */
package ir.galnemex.commons.cm.aspect.classifiable.core;

import com.fasterxml.jackson.databind.JsonNode;

import ir.galnemex.commons.cm.aspect.classifiable.Aspect_Classifiable;
import ir.galnemex.commons.cm.core.CmContextInterface;
import ir.galnemex.commons.cm.model.entity_instance.EntityInstance;
import ir.galnemex.commons.cm.model.entity_instance.authorizer.AuthorizerInterface;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.incoming.IncomingEntityInterceptor;
import ir.galnemex.commons.cm.model.entity_instance.interceptor.outgoing.OutgoingEntityInterceptor;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class ClassifiableAuthorizer implements AuthorizerInterface {
	@Autowired
	private Aspect_Classifiable aspect_classifiable;

	@Override
	public IncomingEntityInterceptor getIncomingEntityManipulationInterceptor() {
		return null;
	}

	@Override
	public OutgoingEntityInterceptor getOutgoingEntityManipulationInterceptor() {
		return null;
	}

	@Autowired
	private CmContextInterface<?> cmContext;

	private boolean hasCurrentUserAccessToEntity(EntityInstance entity, String extent,
			boolean hasAccessToDeletedEntities) {
		// The key comes from the classifiable aspect, so this reads the same property that
		// Aspect_Classifiable validates.
		JsonNode classifiedNode = entity.get(aspect_classifiable.getPropertyName());
		if (JacksonUtils.isNull(classifiedNode)) {
			return true;
		}
		Integer currentUserSecretLevel = cmContext.getCurrentUserSecretLevel();
		// The user's level must be at least the entity's. For example, a user at level 3 may
		// access entities at levels 1 to 3 but not one at level 4.
		if (currentUserSecretLevel >= classifiedNode.asInt()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasCurrentUserAccessToReadEntity(EntityInstance entity, String extent,
			boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entity, extent, hasAccessToDeletedEntities);
	}

	@Override
	public boolean hasCurrentUserAccessToEditEntity(EntityInstance entity,
			boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entity, "full", hasAccessToDeletedEntities);

	}

	@Override
	public boolean hasCurrentUserAccessToDeleteEntity(EntityInstance entity,
			boolean hasAccessToDeletedEntities) {
		return hasCurrentUserAccessToEntity(entity, "full", hasAccessToDeletedEntities);
	}
}
